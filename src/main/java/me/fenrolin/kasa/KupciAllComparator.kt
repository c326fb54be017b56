package me.fenrolin.kasa

import me.fenrolin.kasa.data.Kupac

internal class KupciAllComparator : Comparator<Kupac> {
    /**
     * Names compare lowercased, so order ignores case.
     */
    override fun compare(left: Kupac, right: Kupac): Int = compareValues(left.naziv.lowercase(), right.naziv.lowercase())
}
