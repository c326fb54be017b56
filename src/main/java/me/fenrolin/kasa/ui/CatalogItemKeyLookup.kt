/*
 * Turns a per-item key function into a per-index one; any index outside items throws.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.data.Item

class CatalogItemKeyLookup(
    private val key: (Item) -> Any,
    private val items: List<Item>,
) : (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
