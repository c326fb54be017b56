package me.fenrolin.kasa.data

// === OFFLINE KODOVI ===

data class OfflineKod(val datum: String, val kod: String)
