/*
 * Holds an operator record; only id and name are required, and pin may be null.
 */
package me.fenrolin.kasa.data

data class Operator(
    val id: Int,
    val name: String,
    val pin: String? = null,
    val kod: String = ""
)
