package me.fenrolin.kasa.data

/** Fiskalni podaci za potpisivanje. */
data class FiscalBundle(
    val pib: String,
    val kodSofta: String,
    val zvanicno: Boolean,
    val cert: String,
    val certPass: String,
    val certCash: String = "",
    val certCashPass: String = "",
)
