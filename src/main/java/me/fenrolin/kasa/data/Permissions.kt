package me.fenrolin.kasa.data

/** Dozvole uređaja; sve su podrazumijevano uključene. */
data class Permissions(
    val proizvodi: Boolean = true,
    val usluge: Boolean = true,
    val placanjeKartica: Boolean = true,
    val placanjeGotovina: Boolean = true,
    val izmjenaKataloga: Boolean = true,
    val administracijaKupaca: Boolean = true,
    val placanjeVirman: Boolean = true,
    val placanjeOrder: Boolean = true,
    val placanjeAvans: Boolean = true,
    val placanjeKnjizno: Boolean = true,
    val defaultUnos: String? = null
)
