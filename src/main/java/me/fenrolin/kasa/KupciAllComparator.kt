package me.fenrolin.kasa

import java.util.Locale

import kotlin.comparisons.compareValues

import me.fenrolin.kasa.data.Kupac

internal class KupciAllComparator : Comparator<Kupac> {
    /**
     * Names compare lowercased, so order ignores case; a null Kupac throws.
     */
    override fun compare(left: Kupac?, right: Kupac?): Int = compareValues(left!!.naziv.lowercase(), right!!.naziv.lowercase())
}
