/*
 * Wraps the view model's dismissSettings call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class DismissSettings(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.dismissSettings()
}
