/*
 * Renders the past invoice at a given index of a lazy list as an InvoiceRow.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import me.fenrolin.kasa.AppViewModel
import me.fenrolin.kasa.data.PastInvoice

internal class InvoiceItemContent(
    private val items: List<PastInvoice>,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or this throws.
        val invoice = items[i]
        InvoiceRow(vm, invoice)
    }
}
