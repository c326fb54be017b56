/*
 * Wraps the view model's closeLogoutAuth call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseLogoutAuth(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.closeLogoutAuth()
}
