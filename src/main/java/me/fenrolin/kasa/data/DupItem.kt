/*
 * Holds three text fields and four Doubles: qty, price, discountPct and porez.
 */
package me.fenrolin.kasa.data

data class DupItem(
    val naziv: String,
    val opis: String,
    val jm: String,
    val qty: Double,
    val price: Double,
    val discountPct: Double,
    val porez: Double
)
