/*
 * Function object whose every call runs closeCreditRef on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseCreditRefAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeCreditRef() }
