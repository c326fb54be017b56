/*
 * Keeps each label and icon as a stored composable lambda, so callers can hand the same instance
 * straight to a slot instead of writing a new lambda.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import me.fenrolin.kasa.data.t

// Shared composable content for the buttons and the back icon of the update screen.
internal object UpdateScreenContent {
  /**
   * The RowScope receiver matches the content slot of Material 3 buttons, so this value fits there
   * unchanged.
   */
  internal val downloadAndInstallContent: @Composable RowScope.() -> Unit = {
    Text(t("Preuzmi i instaliraj"))
  }

  internal val updateOnGooglePlayContent: @Composable RowScope.() -> Unit = {
    Text(t("A\u017euriraj na Google Play"))
  }

  /**
   * Unlike the others, this has no RowScope receiver, and its fixed white tint overrides the
   * surrounding content color.
   */
  internal val backIconContent: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad", tint = Color.White)
  }

  internal val checkAgainContent: @Composable RowScope.() -> Unit = {
    Text(t("Provjeri ponovo"))
  }
}
