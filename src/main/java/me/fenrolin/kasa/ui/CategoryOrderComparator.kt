package me.fenrolin.kasa.ui

import me.fenrolin.kasa.data.Category

// Poredak kategorija po polju order, uzlazno.
class CategoryOrderComparator : Comparator<Category> { override fun compare(a: Category, b: Category): Int = compareValues(a.order, b.order) }
