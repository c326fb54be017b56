package me.fenrolin.kasa.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.window.DialogProperties

/** Gustoća uvećana za uiScale; MainActivity je postavlja, dijalozi je preuzimaju. */
val LocalScaledDensity = staticCompositionLocalOf<Density?> { null }

/** AlertDialog koji zadržava UI zoom (dijalog ima svoj prozor i svoju gustoću). */
@Composable
fun ScaledAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    properties: DialogProperties = DialogProperties(),
) {
    val density = LocalScaledDensity.current ?: LocalDensity.current
    val scaled: (@Composable () -> Unit)?.() -> (@Composable () -> Unit)? = {
        this?.let { c -> { CompositionLocalProvider(LocalDensity provides density) { c() } } }
    }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton.scaled()!!,
        modifier = modifier,
        dismissButton = dismissButton.scaled(),
        title = title.scaled(),
        text = text.scaled(),
        properties = properties,
    )
}
