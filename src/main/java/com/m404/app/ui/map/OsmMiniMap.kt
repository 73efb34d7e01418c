/*
 * Shows a small, read-only map preview of a marker position. Tapping it opens a wide dialog where
 * the pin can be moved, but never farther than MAX_DRAG_METERS from a fixed origin. The preview
 * tracks whether the dialog is open and keeps a copy of the marker position. The dialog keeps its
 * own working position, which long presses and pin drags update, and only its confirm button
 * passes the result back through onLocationAdjusted. Drags past the radius are pulled back onto
 * the circle's edge by clampToRadius, while long presses past it are ignored.
 */
package com.m404.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.m404.app.R
import com.m404.app.util.GeoUtils
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Zoom level shared by the preview and the expanded map, so the dialog opens at the same scale as
 * the preview.
 */
private const val ZOOM = 16.0
/**
 * Radius around the origin that limits the pin. It is used for the drawn circle, the long-press
 * filter and the drag clamping.
 */
private const val MAX_DRAG_METERS = 200.0

/**
 * Small OSM map centered on the marker position with a red pin. Tapping the map area opens
 * an expanded dialog where the pin can be moved within a fixed radius of the origin.
 */
@Composable
fun OsmMiniMap(
    originLat: Double,
    originLng: Double,
    markerLat: Double,
    markerLng: Double,
    onLocationAdjusted: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remember initializers run only once, so the marker copies below would keep the first
    // marker position if the tap handler did not reseed them before each opening.
    var showDialog by remember { mutableStateOf(false) }
    var dialogMarkerLat by remember { mutableDoubleStateOf(markerLat) }
    var dialogMarkerLng by remember { mutableDoubleStateOf(markerLng) }
    // The confirm lambda reads the latest onLocationAdjusted through this updated state, so a new
    // callback from the parent is used without recreating the dialog lambdas.
    val currentOnLocationAdjusted by rememberUpdatedState(onLocationAdjusted)
    if (showDialog) {
        // The dialog is composed only while showDialog is true. Closing it drops its remembered
        // state, so each opening starts again from the position passed in.
        ExpandedMapDialog(
            originLat = originLat,
            originLng = originLng,
            markerLat = dialogMarkerLat,
            markerLng = dialogMarkerLng,
            onConfirm = { lat, lng ->
                dialogMarkerLat = lat
                dialogMarkerLng = lng
                currentOnLocationAdjusted(lat, lng)
                showDialog = false
            },
            onDismiss = { showDialog = false },
        )
    }

    // Fixed 180 dp preview with rounded clipping. The map, the tap catcher and the two labels are
    // stacked inside it in drawing order.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The preview is centred on the marker rather than the origin. Its pin is added with
        // dragging turned off, and the tap catcher above it takes the touches.
        OsmdroidMapView(
            latitude = markerLat,
            longitude = markerLng,
            zoom = ZOOM,
            zoomButtons = false,
            onMapViewReady = { mapView ->
                val marker = createDraggableMarker(
                    mapView = mapView,
                    position = GeoPoint(markerLat, markerLng),
                    tintColor = 0xFFDC2626.toInt(),
                    isDraggable = false,
                )
                mapView.overlays.add(marker)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
        )
        // Transparent overlay that catches taps and opens the expanded map
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    // Copies the current marker parameters into the dialog seed just before
                    // opening, replacing any value confirmed or remembered earlier.
                    dialogMarkerLat = markerLat
                    dialogMarkerLng = markerLng
                    showDialog = true
                },
        )

        Text(
            text = stringResource(R.string.map_tap_to_adjust),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(8.dp)
                .background(Color.White.copy(alpha = 0.85f), RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.DarkGray,
            fontSize = 11.sp,
        )
        // The distance badge appears only beyond 5 m. toInt truncates, so 12.7 m shows as "12m".
        val distMeters = GeoUtils.haversineMeters(originLat, originLng, markerLat, markerLng)
        if (distMeters > 5.0) {
            Text(
                text = "${distMeters.toInt()}m",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(Color.White.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.DarkGray,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun ExpandedMapDialog(
    originLat: Double,
    originLng: Double,
    markerLat: Double,
    markerLng: Double,
    onConfirm: (Double, Double) -> Unit,
    onDismiss: () -> Unit,
) {
    // Working position for this dialog session. Both the long-press and drag-end handlers write to
    // it, and Confirm reads it.
    var dialogMarkerLat by remember { mutableDoubleStateOf(markerLat) }
    var dialogMarkerLng by remember { mutableDoubleStateOf(markerLng) }
    // The same MapDragState instance is passed to both OsmdroidMapView and the draggable marker,
    // so they share one object for this dialog.
    val dragState = remember { MapDragState() }

    // Turning off the platform default width lets the column's 0.92 width fraction take effect
    // instead of the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.map_adjust_position),
                style = MaterialTheme.typography.titleMedium,
            )

            Spacer(Modifier.height(8.dp))

            Text(
                text = stringResource(R.string.map_drag_pin_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(12.dp))

            // A long press moves the pin only when the pressed point is within MAX_DRAG_METERS of
            // the origin. Unlike a drag, a point outside is dropped rather than clamped.
            val onMapEvent: (Double, Double) -> Unit = { lat, lng ->
                val dist = GeoUtils.haversineMeters(originLat, originLng, lat, lng)
                if (dist <= MAX_DRAG_METERS) {
                    dialogMarkerLat = lat
                    dialogMarkerLng = lng
                }
            }
            // The circle is added to the overlays before the marker. osmdroid draws overlays in
            // list order, so the pin is drawn above the circle.
            val onExpandedCreate: (MapView) -> Unit = { mapView ->
                val circle = createCircleOverlay(GeoPoint(originLat, originLng), MAX_DRAG_METERS)
                mapView.overlays.add(circle)

                val marker = createDraggableMarker(
                    mapView = mapView,
                    position = GeoPoint(dialogMarkerLat, dialogMarkerLng),
                    tintColor = 0xFFDC2626.toInt(),
                    isDraggable = true,
                    onDrag = { pos ->
                        val dist = GeoUtils.haversineMeters(
                            originLat, originLng,
                            pos.latitude, pos.longitude,
                        )
                        if (dist > MAX_DRAG_METERS) {
                            // During a drag, a position outside the circle is replaced by the
                            // point on the circle's edge in the same direction from the origin.
                            // The new coordinates are written back into pos itself.
                            val (lat, lng) = clampToRadius(
                                originLat, originLng,
                                pos.latitude, pos.longitude,
                                MAX_DRAG_METERS,
                            )
                            pos.latitude = lat
                            pos.longitude = lng
                        }
                    },
                    onDragEnd = { pos ->
                        val dist = GeoUtils.haversineMeters(
                            originLat, originLng,
                            pos.latitude, pos.longitude,
                        )
                        if (dist > MAX_DRAG_METERS) {
                            // When the drag ends, the final position is clamped the same way and
                            // then stored in the dialog state, which updates the distance badge
                            // and the value Confirm sends.
                            val (lat, lng) = clampToRadius(
                                originLat, originLng,
                                pos.latitude, pos.longitude,
                                MAX_DRAG_METERS,
                            )
                            dialogMarkerLat = lat
                            dialogMarkerLng = lng
                        } else {
                            dialogMarkerLat = pos.latitude
                            dialogMarkerLng = pos.longitude
                        }
                    },
                    dragState = dragState,
                )
                mapView.overlays.add(marker)
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(380.dp)
                    .clip(RoundedCornerShape(12.dp)),
            ) {
                // The expanded map is centred on the origin rather than the pin, so the whole
                // allowed circle stays around the middle of the view.
                OsmdroidMapView(
                    latitude = originLat,
                    longitude = originLng,
                    zoom = ZOOM,
                    zoomButtons = true,
                    onLongPress = onMapEvent,
                    onMapViewReady = onExpandedCreate,
                    dragState = dragState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(380.dp),
                )

                // This is recomputed from the dialog state, so the badge follows long presses and
                // finished drags.
                val distMeters = GeoUtils.haversineMeters(originLat, originLng, dialogMarkerLat, dialogMarkerLng)
                if (distMeters > 5.0) {
                    Text(
                        text = "${distMeters.toInt()}m",
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .background(Color.White.copy(alpha = 0.8f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        color = Color.DarkGray,
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // Sends the working position upward; the preview's onConfirm then stores it, calls the
            // callback and closes the dialog.
            Button(
                onClick = { onConfirm(dialogMarkerLat, dialogMarkerLng) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF59E0B),
                ),
                content = ComposableSingletonsOsmMiniMapKt.lambda_1,
            )
        }
    }
}

/**
 * Returns the point at maxMeters from the origin on the great-circle path toward the target. For
 * origin (0, 0) and target (0, 0.01), about 1.1 km east, with 200 m it gives about (0, 0.0018).
 */
private fun clampToRadius(
    originLat: Double,
    originLng: Double,
    targetLat: Double,
    targetLng: Double,
    maxMeters: Double,
): Pair<Double, Double> {
    // These lines compute the initial great-circle bearing from the origin to the target in
    // radians, measured clockwise from north. In the example, y is positive and x is 0, so atan2
    // gives π/2, meaning due east.
    val dLng = targetLng - originLng
    val y = sin(Math.toRadians(dLng)) * cos(Math.toRadians(targetLat))
    val x = cos(Math.toRadians(originLat)) * sin(Math.toRadians(targetLat)) -
        sin(Math.toRadians(originLat)) * cos(Math.toRadians(targetLat)) *
        cos(Math.toRadians(dLng))
    val bearing = atan2(y, x)

    // Turns the arc length into an angle using the Earth's mean radius in metres. 200 m gives
    // about 3.14e-5 rad.
    val angularDistance = maxMeters / 6_371_000.0
    val lat1 = Math.toRadians(originLat)
    val lon1 = Math.toRadians(originLng)

    // The standard destination-point formula moves from the origin by angularDistance along the
    // bearing. In the example, cos(π/2) makes the latitude stay 0 and the longitude grow by about
    // 3.14e-5 rad.
    val lat2 = asin(sin(lat1) * cos(angularDistance) + cos(lat1) * sin(angularDistance) * cos(bearing))
    val lon2 = lon1 + atan2(
        sin(bearing) * sin(angularDistance) * cos(lat1),
        cos(angularDistance) - sin(lat1) * sin(lat2),
    )

    // Converts both results back to degrees to match the latitude and longitude the callers store.
    return Math.toDegrees(lat2) to Math.toDegrees(lon2)
}
