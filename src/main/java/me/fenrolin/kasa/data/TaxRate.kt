package me.fenrolin.kasa.data

/** Porezna stopa. */
data class TaxRate(val id: Int, val rate: Double)
