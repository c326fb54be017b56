/*
 * Applies pinch and drag gestures to scale and offset state that the caller owns.
 */
package me.fenrolin.kasa.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPreviewZoom(
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.value = (scale.value * zoom).coerceIn(1f, 8f)
        // Pan offsets add up with no bounds, independent of the scale clamp.
        offset.value = offset.value + pan
    }
}
