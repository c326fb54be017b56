/*
 * Wraps the view model's closeNewArtikal call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseNewArtikal(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closeNewArtikal()
}
