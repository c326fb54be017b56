/*
 * Immutable item record whose generated equality, hashing and copy cover every field, with prices
 * held as strings.
 */
package me.fenrolin.kasa.data

/**
 * Callers may omit opis and used, which default to an empty string and false.
 */
data class Item(
    val uid: String,
    val id: Int,
    val type: String,
    val code: String?,
    val barcode: String?,
    val name: String,
    val unit: String,
    val price: String,
    val priceAction: String?,
    val taxId: Int?,
    val g1: Int?,
    val g2: Int?,
    val g3: Int?,
    val categoryId: Int?,
    val categoryType: String?,
    val active: Boolean,
    val opis: String = "",
    val used: Boolean = false
)
