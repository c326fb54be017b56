package me.fenrolin.kasa.ui

import me.fenrolin.kasa.data.TaxRate

/**
 * Orders tax rates by rate, ascending.
 */
internal class TaxRateComparator : Comparator<TaxRate> {
    override fun compare(o1: TaxRate, o2: TaxRate): Int = compareValues(o1.rate, o2.rate)
}
