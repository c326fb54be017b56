/*
 * Function object whose every call runs closeLineEditor on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseLineEditorAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeLineEditor() }
