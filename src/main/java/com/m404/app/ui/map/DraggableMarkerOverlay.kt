package com.m404.app.ui.map

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Creates a draggable [Marker] with the default osmdroid pin icon tinted to [tintColor].
 *
 * - [onDrag] is called on every drag-move event, giving the live [GeoPoint].
 * - [onDragEnd] is called once when the user releases the marker, giving the final [GeoPoint].
 *
 * If [dragState] is given, its [MapDragState.isDragging] flag is set to `true` for the
 * duration of a drag.
 */
fun createDraggableMarker(
    mapView: MapView,
    position: GeoPoint,
    tintColor: Int = 0xFF_25_63_EB.toInt(), // opaque blue
    isDraggable: Boolean = true,
    onDrag: ((GeoPoint) -> Unit)? = null,
    onDragEnd: ((GeoPoint) -> Unit)? = null,
    dragState: MapDragState? = null
): Marker {
    val marker =
        Marker(mapView).apply {
            this.position = position
            // A bottom-centre anchor puts the pin's tip, not its middle, on the given position.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            setDraggable(isDraggable)

            // Apply tint to the default Marker icon
            @Suppress("DEPRECATION")
            val icon =
                ContextCompat.getDrawable(mapView.context, org.osmdroid.library.R.drawable.marker_default)
            // If the drawable lookup returns null, the marker keeps its built-in icon untinted.
            if (icon != null) {
                // mutate() gives this marker its own drawable state, so tinting does not recolour
                // other markers loaded from the same resource.
                val tinted = DrawableCompat.wrap(icon.mutate())
                DrawableCompat.setTint(tinted, tintColor)
                this.icon = tinted
            }

            setOnMarkerDragListener(
                object : Marker.OnMarkerDragListener {
                    override fun onMarkerDragStart(marker: Marker) {
                        // No position is reported on drag start; the first one arrives with the
                        // first move.
                        dragState?.isDragging = true
                    }

                    override fun onMarkerDrag(marker: Marker) {
                        onDrag?.invoke(marker.position)
                    }

                    override fun onMarkerDragEnd(marker: Marker) {
                        // The flag is cleared before onDragEnd runs, so the callback already sees
                        // isDragging == false.
                        dragState?.isDragging = false
                        onDragEnd?.invoke(marker.position)
                    }
                }
            )
        }
    return marker
}
