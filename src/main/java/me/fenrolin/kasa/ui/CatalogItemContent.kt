package me.fenrolin.kasa.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.Item

// Ćelija kataloga: redak proizvoda za stavku na indeksu i.
class CatalogItemContent(private val items: List<Item>, private val vm: AppViewModel) { @Composable operator fun invoke(scope: LazyGridItemScope, i: Int) { ProductRow(items[i], vm) } }
