package me.fenrolin.kasa.ui

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import me.fenrolin.kasa.R

private val Manrope = FontFamily(Font(R.font.manrope))

private fun TextStyle.manrope() = copy(fontFamily = Manrope)

/** Material3 tipografija sa fontom Manrope. */
val appTypography = Typography().run {
    Typography(
        displayLarge = displayLarge.manrope(), displayMedium = displayMedium.manrope(), displaySmall = displaySmall.manrope(),
        headlineLarge = headlineLarge.manrope(), headlineMedium = headlineMedium.manrope(), headlineSmall = headlineSmall.manrope(),
        titleLarge = titleLarge.manrope(), titleMedium = titleMedium.manrope(), titleSmall = titleSmall.manrope(),
        bodyLarge = bodyLarge.manrope(), bodyMedium = bodyMedium.manrope(), bodySmall = bodySmall.manrope(),
        labelLarge = labelLarge.manrope(), labelMedium = labelMedium.manrope(), labelSmall = labelSmall.manrope(),
    )
}
