package me.fenrolin.kasa.data

/**
 * Kupac = poslovni partner.
 */
data class Kupac(
    val id: Int,
    val naziv: String,
    val pib: String = "",
    val adresa: String = "",
    val grad: String = "",
    val drzava: String = "MNE",
    val email: String = "",
    val telefon: String = "",
    // Ugovoreni rok plaćanja u danima posle fakturisanja. null = nije definisan.
    val rokPlacanjaDana: Int? = null
)
