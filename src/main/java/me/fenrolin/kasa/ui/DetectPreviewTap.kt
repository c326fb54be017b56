/*
 * Toggles preview zoom on double tap, using scale and offset state that the caller owns.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPreviewTap(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    detectTapGestures(onDoubleTap = {
        if (scale.value > 1.05f) {
            scale.value = 1f; offset.value = Offset.Zero
        } else scale.value = 2.8f
    })
}
