/*
 * Function object whose every call runs closeEnu on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseEnuAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeEnu() }
