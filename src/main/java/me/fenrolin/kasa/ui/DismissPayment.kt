/*
 * Wraps the view model's dismissPayment call as a no-argument function object.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class DismissPayment(private val model: AppViewModel) : () -> Unit {
    override fun invoke() = model.dismissPayment()
}
