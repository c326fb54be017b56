package me.fenrolin.kasa.ui

import me.fenrolin.kasa.data.TaxRate

// Poredak poreznih stopa po iznosu stope, uzlazno.
class CartLineTaxRateComparator : Comparator<TaxRate> { override fun compare(a: TaxRate, b: TaxRate): Int = compareValues(a.rate, b.rate) }
