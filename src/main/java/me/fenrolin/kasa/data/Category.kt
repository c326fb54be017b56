/*
 * Holds one category row; level defaults to 1, while parentId and objekti default to null.
 */
package me.fenrolin.kasa.data

data class Category(
    val id: Int,
    val type: String,
    val name: String,
    val icon: String?,
    val kasa: Boolean,
    val order: Int,
    val level: Int = 1,
    val parentId: Int? = null,
    val objekti: List<Int>? = null
)
