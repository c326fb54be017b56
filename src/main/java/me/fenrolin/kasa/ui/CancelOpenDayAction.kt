/*
 * Function object whose every call runs cancelOpenDay on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CancelOpenDayAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.cancelOpenDay() }
