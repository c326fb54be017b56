/*
 * Turns a per-item content-type function into a per-index one by reading items at that index.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.data.Item

class CatalogItemContentTypeLookup(
    private val contentType: (Item) -> Any?,
    private val items: List<Item>,
) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
