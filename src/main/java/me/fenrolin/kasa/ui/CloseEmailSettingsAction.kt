/*
 * Function object whose every call runs closeEmailSettings on the model it holds.
 */
package me.fenrolin.kasa.ui

import me.fenrolin.kasa.AppViewModel

internal class CloseEmailSettingsAction(private val model: AppViewModel) : () -> Unit { override fun invoke() = model.closeEmailSettings() }
