package me.fenrolin.kasa.data

/** Izdata faktura iz liste računa objekta. */
data class PastInvoice(
    val id: Int,
    val broj: String,
    val datum: String,
    val iznos: Double,
    val gotovinski: Boolean,
    val kupac: String,
    val ikof: String,
    val jikr: String,
    val fiskalizovana: Boolean,
    val storno: Boolean,
    val stornirana: Boolean,
    val tip: Int,
    val order: Boolean,
    val sumarni: Boolean,
    val uSumarnom: Boolean,
    val kupacId: Int
)
