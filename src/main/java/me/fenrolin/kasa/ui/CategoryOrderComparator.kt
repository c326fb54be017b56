package me.fenrolin.kasa.ui

import java.util.Comparator

import kotlin.comparisons.compareValues

import me.fenrolin.kasa.data.Category

// Poredak kategorija po polju order, uzlazno.
class CategoryOrderComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { val a = a as Category; val b = b as Category; return compareValues(a.order, b.order) } }
