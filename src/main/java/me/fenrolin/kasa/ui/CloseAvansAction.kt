/*
 * Function object whose every call runs closeAvans on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseAvansAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeAvans() }
