package me.fenrolin.kasa.ui

import me.fenrolin.kasa.data.Item

/** Stavka u košarici. */
internal data class CartLine(
    val item: Item,
    val qty: Int,
    val lineTotal: Double,
    val discountPct: Double = 0.0,
    val taxRate: Double = 0.0,
    val opis: String = "",
    val effectivePrice: Double = 0.0,
    val effTaxId: Int? = null,
)
