/*
 * Draws a Font Awesome glyph as Compose Text, with FaIcons turning the name into a character and
 * supplying the asset-backed font family.
 */
package me.fenrolin.kasa.ui

import android.content.Context
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Font Awesome ikona po imenu; ne crta ništa ako ikone nema u fontu. */
@Composable
fun FaIcon(
    ctx: Context,
    name: String?,
    size: TextUnit = 18.sp,
    color: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    // A blank, null or unmapped name returns early, so nothing takes up layout space.
    val code = FaIcons.char(ctx, name) ?: return
    Text(
        text = code.toString(),
        modifier = modifier,
        color = color,
        fontSize = size,
        fontFamily = FaIcons.family(ctx),
    )
}
