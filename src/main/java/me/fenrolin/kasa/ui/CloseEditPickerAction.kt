/*
 * Function object whose every call runs closeEditPicker on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseEditPickerAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeEditPicker() }
