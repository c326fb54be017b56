/*
 * Company record: tax IDs, VAT status, payment days, invoice note, licence date.
 */
package me.fenrolin.kasa.data

data class Firma(
    val id: Int, val name: String, val pib: String, val pdv: String = "",
    val registrovanPdv: Boolean = true, val rokPlacanjaDana: Int = 0,
    val napomenaRacuna: String = "", val licencaDo: String = ""
)
