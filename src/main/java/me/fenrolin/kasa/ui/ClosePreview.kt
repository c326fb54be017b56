/*
 * Wraps the view model's closePreview call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class ClosePreview(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closePreview()
}
