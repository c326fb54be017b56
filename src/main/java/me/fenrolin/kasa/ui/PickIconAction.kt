package me.fenrolin.kasa.ui

/**
 * Binds the name at construction, so every call passes that nm.
 */
internal class PickIconAction(private val onPick: (String) -> Unit, private val nm: String) : () -> Unit { override fun invoke() = onPick(nm) }
