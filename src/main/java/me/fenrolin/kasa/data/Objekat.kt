/*
 * Holds an objekat record; only id and name are required, and gotovinski defaults to true.
 */
package me.fenrolin.kasa.data

data class Objekat(
    val id: Int,
    val name: String,
    val adresa: String = "",
    val pj: String = "",
    val enu: String = "",
    val gotovinski: Boolean = true
)
