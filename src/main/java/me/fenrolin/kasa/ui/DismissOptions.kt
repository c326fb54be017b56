/*
 * Wraps the view model's dismissOptions call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class DismissOptions(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.dismissOptions()
}
