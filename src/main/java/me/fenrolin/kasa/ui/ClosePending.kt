/*
 * Wraps the view model's closePending call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class ClosePending(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closePending()
}
