package me.fenrolin.kasa.ui

/**
 * Binds the name at construction, so every call passes that name.
 */
internal class PickIconAction(private val onPick: (String) -> Unit, private val name: String) : () -> Unit { override fun invoke() = onPick(name) }
