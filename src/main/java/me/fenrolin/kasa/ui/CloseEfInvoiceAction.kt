/*
 * Function object whose every call runs closeEfInvoice on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseEfInvoiceAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeEfInvoice() }
