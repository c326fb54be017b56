/*
 * Defines the app's green palette and a teal alternative, chosen once by the private
 * AlternatePalette flag, and wraps Material 3 theming around them. The top-level colors feed the
 * light scheme, so in the main palette changing Forest, Sage or Cream also changes LightColors.
 * Two composables turn a ThemeMode into one of the two schemes, with shared shapes and typography;
 * one of them maps the mode the opposite way.
 */
package me.fenrolin.kasa.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/* =====================================================================
 *  PALETA
 * ===================================================================*/

/**
 * Globalni prekidač palete. `false` = glavna paleta, `true` = alternativna.
 */
private val AlternatePalette = false

/**
 * Each palette color picks its value from AlternatePalette when first initialized; since the flag
 * is a constant false, the main-palette value is the one in effect.
 */
val Forest = if (AlternatePalette) Color(0xFF1F5A6B) else Color(0xFF1E4A3C)
val ForestDeep = Color(if (AlternatePalette) 0xFF15414D else 0xFF163A2F)
val Sage = if (AlternatePalette) Color(0xFF62B6CE) else Color(0xFF7FBE6A)
// Pozadina.
val Cream = if (AlternatePalette) Color(0xFFEDF4F6) else Color(0xFFF1F5EE)

/* Parovi boja za gradijente kategorija. */
val CategoryGradients = if (AlternatePalette) listOf(
    listOf(Color(0xFF4C9DB6), Color(0xFF2C7387)),
    listOf(Color(0xFF3E93AE), Color(0xFF276C81)),
    listOf(Color(0xFF57A9C0), Color(0xFF357E93)),
    listOf(Color(0xFF4699B2), Color(0xFF2E7488))
) else listOf(
    listOf(Color(0xFF86C46F), Color(0xFF5AA457)),
    listOf(Color(0xFF6FBE85), Color(0xFF4E9A63)),
    listOf(Color(0xFF5FAE6E), Color(0xFF3E8C54)),
    listOf(Color(0xFF7CC07E), Color(0xFF55A05D))
)

/**
 * In the main palette primary, tertiary and background reuse Forest, Sage and Cream, while the
 * alternate branch repeats their teal values as literals, so editing a top-level teal color does
 * not reach this scheme.
 */
private val LightColors = if (AlternatePalette) lightColorScheme(
    primary = Color(0xFF1F5A6B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF2D7186),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFF3E8CA5),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDE7EF),
    onSecondaryContainer = Color(0xFF06323F),
    tertiary = Color(0xFF62B6CE),
    onTertiary = Color(0xFF042A34),
    background = Color(0xFFEDF4F6),
    onBackground = Color(0xFF171E20),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF171E20),
    surfaceVariant = Color(0xFFE1EAED),
    onSurfaceVariant = Color(0xFF465155),
    outline = Color(0xFF74838A),
    outlineVariant = Color(0xFFC4D0D4)
) else lightColorScheme(
    primary = Forest,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF2D6A52),
    onPrimaryContainer = Color.White,
    secondary = Color(0xFF4E9A63),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFCFE9CF),
    onSecondaryContainer = Color(0xFF0C3A22),
    tertiary = Sage,
    onTertiary = Color(0xFF0B2A14),
    background = Cream,
    onBackground = Color(0xFF18201A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF18201A),
    surfaceVariant = Color(0xFFE7EDE3),
    onSurfaceVariant = Color(0xFF49524A),
    outline = Color(0xFF79837A),
    outlineVariant = Color(0xFFC8D0C6)
)

/**
 * Only tertiary reuses a top-level color (Sage) in the main branch; primaryContainer there equals
 * Forest's main value but is written as a literal.
 */
private val DarkColors = if (AlternatePalette) darkColorScheme(
    primary = Color(0xFF86C6DC),
    onPrimary = Color(0xFF00363F),
    primaryContainer = Color(0xFF1F5A6B),
    onPrimaryContainer = Color(0xFFBEE6F2),
    secondary = Color(0xFF9AC9D8),
    onSecondary = Color(0xFF073540),
    secondaryContainer = Color(0xFF244E5A),
    onSecondaryContainer = Color(0xFFCDE7EF),
    tertiary = Color(0xFF62B6CE),
    onTertiary = Color(0xFF042A34),
    background = Color(0xFF0D1618),
    onBackground = Color(0xFFDCE7EA),
    surface = Color(0xFF14201F),
    onSurface = Color(0xFFDCE7EA),
    surfaceVariant = Color(0xFF384145),
    onSurfaceVariant = Color(0xFFBFCCCF),
    outline = Color(0xFF89959A),
    outlineVariant = Color(0xFF404A4D)
) else darkColorScheme(
    primary = Color(0xFF8FD3A8),
    onPrimary = Color(0xFF00391F),
    primaryContainer = Color(0xFF1E4A3C),
    onPrimaryContainer = Color(0xFFBFEBCF),
    secondary = Color(0xFF9FD0A0),
    onSecondary = Color(0xFF0A3322),
    secondaryContainer = Color(0xFF265041),
    onSecondaryContainer = Color(0xFFCFE9CF),
    tertiary = Sage,
    onTertiary = Color(0xFF0B2A14),
    background = Color(0xFF0E1812),
    onBackground = Color(0xFFDEE5DE),
    surface = Color(0xFF15211B),
    onSurface = Color(0xFFDEE5DE),
    surfaceVariant = Color(0xFF3A413B),
    onSurfaceVariant = Color(0xFFC1CBC0),
    outline = Color(0xFF8B948B),
    outlineVariant = Color(0xFF424942)
)

/**
 * Applies the scheme opposite to the requested mode: DARK yields LightColors, and LIGHT yields
 * DarkColors.
 */
@Composable
fun InverseEvidencijaTheme(
    currentMode: ThemeMode,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (currentMode == ThemeMode.DARK) LightColors else DarkColors,
        shapes = AppShapes,
        typography = appTypography,
        content = content
    )
}

/**
 * A null mode falls to LightColors, like LIGHT and the default, because only DARK selects
 * DarkColors.
 */
@Composable
fun EvidencijaTheme(
    mode: ThemeMode? = ThemeMode.LIGHT,
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (mode == ThemeMode.DARK) DarkColors else LightColors,
        shapes = AppShapes,
        typography = appTypography,
        content = content
    )
}
