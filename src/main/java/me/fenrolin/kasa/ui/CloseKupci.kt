/*
 * Wraps the view model's closeKupci call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseKupci(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closeKupci()
}
