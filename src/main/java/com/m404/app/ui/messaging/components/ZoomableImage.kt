package com.m404.app.ui.messaging.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

/**
 * A picture that fits its box and zooms: pinch between 1x and 5x (panning while zoomed), double
 * tap toggles 1x / 2.5x, a single tap calls [onTap]. [onZoomChanged] tells when it leaves or
 * returns to 1x (the viewer's swipe-to-dismiss works only unzoomed).
 */
@Composable
fun ZoomableImage(
    bitmap: ImageBitmap,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    onZoomChanged: ((Boolean) -> Unit)? = null,
    onTap: (() -> Unit)? = null,
) {
    var scale by remember(bitmap) { mutableFloatStateOf(1f) }
    var offset by remember(bitmap) { mutableStateOf(Offset.Zero) }
    fun zoomTo(value: Float) {
        val zoomed = value > 1f
        if (zoomed != scale > 1f) onZoomChanged?.invoke(zoomed)
        scale = value
        if (!zoomed) offset = Offset.Zero
    }
    Image(
        bitmap = bitmap,
        contentDescription = contentDescription,
        contentScale = ContentScale.Fit,
        modifier = modifier
            .pointerInput(bitmap) {
                detectTapGestures(
                    onDoubleTap = { zoomTo(if (scale > 1f) 1f else 2.5f) },
                    onTap = { onTap?.invoke() },
                )
            }
            .pointerInput(bitmap) {
                detectTransformGestures { _, pan, zoom, _ ->
                    zoomTo((scale * zoom).coerceIn(1f, 5f))
                    if (scale > 1f) offset += pan
                }
            }
            .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
    )
}
