/*
 * Wraps the view model's closeKupacAdmin call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseKupacAdmin(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closeKupacAdmin()
}
