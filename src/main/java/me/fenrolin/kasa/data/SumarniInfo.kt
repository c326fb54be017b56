package me.fenrolin.kasa.data

/** Sumarni: broj, kupac, broj ordera i iznos. */
data class SumarniInfo(
    val id: Int,
    val broj: String,
    val kupac: String,
    val brOrdera: Int,
    val iznos: Double
)
