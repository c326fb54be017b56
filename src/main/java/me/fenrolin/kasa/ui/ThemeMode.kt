/*
 * Light or dark choice that the theme composables turn into a color scheme.
 */
package me.fenrolin.kasa.ui

enum class ThemeMode {
    LIGHT,
    DARK
}
