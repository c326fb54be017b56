/*
 * Turns a per-item span function into one that takes a list index, passing the grid span scope
 * through unchanged; the index must lie within items.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import me.fenrolin.kasa.data.Item

class CatalogItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Item) -> GridItemSpan,
    private val items: List<Item>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i]) }
