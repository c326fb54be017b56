package me.fenrolin.kasa.ui

// Zadani ključ stavke: uvijek null.
object NullItemKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
