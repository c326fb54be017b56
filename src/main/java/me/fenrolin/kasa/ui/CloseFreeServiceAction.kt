/*
 * Function object whose every call runs closeFreeService on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseFreeServiceAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeFreeService() }
