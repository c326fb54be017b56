/*
 * Wraps the view model's closeReports call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseReports(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closeReports()
}
