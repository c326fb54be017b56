package me.fenrolin.kasa

/**
 * Never read in this file.
 */
private const val UI_VERSION = "1.0"
