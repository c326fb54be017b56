/*
 * Function object whose every call runs closeEmail on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseEmailAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeEmail() }
