package me.fenrolin.kasa.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

import me.fenrolin.kasa.data.TaxRate

// Poredak poreznih stopa po iznosu stope, uzlazno.
class FreeServiceTaxRateComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { val a = a as TaxRate; val b = b as TaxRate; return compareValues(a.rate, b.rate) } }
