/*
 * Pairs two strings, drzava and naziv, in a data class compared by value.
 */
package me.fenrolin.kasa.data

data class Drzava(val drzava: String, val naziv: String)
