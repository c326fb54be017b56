/*
 * Wraps the view model's closeOperatorPicker call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseOperatorPicker(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closeOperatorPicker()
}
