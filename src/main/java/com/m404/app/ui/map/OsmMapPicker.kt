/*
 * Shows a 300 dp tall osmdroid map in Compose, with a draggable marker, an optional radius circle,
 * zoom buttons and an "OSM" label. The incoming coordinates seed the marker state, and map taps
 * and marker drags update that state and report the point through the newest onLocationSelected.
 * Zoom lives in Compose state: it is derived from the radius when that is positive, passed to
 * OsmdroidMapView, and also applied directly to the MapView once onMapViewReady has stored it.
 */
package com.m404.app.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

/**
 * A latitude and longitude of exactly 0.0 together count as no location and fall back to the
 * default center.
 */
@Composable
fun OsmMapPicker(
    latitude: Double,
    longitude: Double,
    radiusMeters: Int,
    onLocationSelected: (Double, Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    val defaultLat = 48.8566
    val defaultLng = 2.3522

    // Both values must be zero for the fallback, so (0.0, 5.0) keeps latitude 0.0 and longitude
    // 5.0.
    val effectiveLat = if (latitude == 0.0 && longitude == 0.0) defaultLat else latitude
    val effectiveLng = if (latitude == 0.0 && longitude == 0.0) defaultLng else longitude

    // These remember calls have no keys, so they only take the first values; later parameter
    // changes reach them through the effect keyed on latitude and longitude.
    var markerLat by remember { mutableDoubleStateOf(effectiveLat) }
    var markerLng by remember { mutableDoubleStateOf(effectiveLng) }
    // The same drag state object goes to both the map view and the marker, so they share the drag
    // in progress.
    val dragState = remember { MapDragState() }
    var zoom by remember { mutableDoubleStateOf(DEFAULT_ZOOM) }
    var mapView by remember { mutableStateOf<MapView?>(null) }
    // The tap and drag lambdas are built once, and reading through this state makes them call the
    // newest callback.
    val currentOnSelected by rememberUpdatedState(onLocationSelected)

    // Use density to compute view width for accurate zoom
    val density = LocalDensity.current
    // Reruns whenever radiusMeters changes. The view width is taken as 300 dp rather than
    // measured. A zero or negative radius leaves zoom at its current value, which starts at
    // DEFAULT_ZOOM.
    LaunchedEffect(radiusMeters) {
        if (radiusMeters > 0) {
            val viewWidthPx = with(density) { 300.dp.toPx() }
            zoom = zoomForRadius(radiusMeters, effectiveLat, viewWidthPx).toDouble()
        }
    }

    // Also runs on first composition, when mapView is still null, so only the marker state is set.
    // On each later change it overwrites any dragged position with the new point.
    LaunchedEffect(latitude, longitude) {
        markerLat = effectiveLat
        markerLng = effectiveLng
        mapView?.controller?.animateTo(GeoPoint(effectiveLat, effectiveLng))
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(300.dp)
            .clip(RoundedCornerShape(8.dp)),
    ) {
        OsmdroidMapView(
            latitude = effectiveLat,
            longitude = effectiveLng,
            zoom = zoom,
            autoDrawTiles = true,
            onMapClick = { lat, lng ->
                markerLat = lat
                markerLng = lng
                currentOnSelected(lat, lng)
            },
            onMapViewReady = { mv ->
                mapView = mv
                // Add circle overlay
                if (radiusMeters > 0) {
                    // The circle is centered on the marker position held when the map view reports
                    // ready.
                    val circle = createCircleOverlay(
                        center = GeoPoint(markerLat, markerLng),
                        radiusMeters = radiusMeters.toDouble(),
                    )
                    // The circle is added before the marker, which puts the marker after it in the
                    // overlay list.
                    mv.overlays.add(circle)
                }
                // Add draggable marker
                val marker = createDraggableMarker(
                    mapView = mv,
                    position = GeoPoint(markerLat, markerLng),
                    tintColor = 0xFF2563EB.toInt(),
                    onDragEnd = { geoPoint ->
                        markerLat = geoPoint.latitude
                        markerLng = geoPoint.longitude
                        currentOnSelected(geoPoint.latitude, geoPoint.longitude)
                    },
                    dragState = dragState,
                )
                mv.overlays.add(marker)
            },
            clearOverlaysOnUpdate = true,
            dragState = dragState,
            modifier = Modifier.fillMaxWidth().height(300.dp),
        )

        // Zoom controls
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Adds one level capped at MAX_ZOOM, so 17.5 becomes 18.0. The new value is also sent
            // straight to the controller, because mapView may have been set while the map was not
            // yet showing it.
            IconButton(
                onClick = {
                    zoom = (zoom + 1).coerceAtMost(MAX_ZOOM)
                    mapView?.controller?.zoomTo(zoom)
                },
                modifier = Modifier.size(36.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = Color.White.copy(alpha = 0.9f),
                ),
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "Zoom in",
                    modifier = Modifier.size(18.dp),
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Subtracts one level with a floor at MIN_ZOOM. Only the side being pressed is
            // clamped, so a radius-derived zoom of 8.0 goes to 9.0 on zoom in, since coerceAtMost
            // only caps the top.
            IconButton(
                onClick = {
                    zoom = (zoom - 1).coerceAtLeast(MIN_ZOOM)
                    mapView?.controller?.zoomTo(zoom)
                },
                modifier = Modifier.size(36.dp),
                colors = IconButtonDefaults.iconButtonColors(
                    containerColor = Color.White.copy(alpha = 0.9f),
                ),
            ) {
                Icon(
                    Icons.Default.Remove,
                    contentDescription = "Zoom out",
                    modifier = Modifier.size(18.dp),
                )
            }
        }

        // OSM watermark
        Text(
            text = "OSM",
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(4.dp)
                .background(
                    color = Color.White.copy(alpha = 0.7f),
                    shape = RoundedCornerShape(2.dp),
                )
                .padding(horizontal = 4.dp, vertical = 1.dp),
            color = Color.Gray,
            fontSize = 9.sp,
        )
    }
}

/**
 * Zoom level used until the radius effect sets a value. MIN_ZOOM and MAX_ZOOM bound only the
 * button presses.
 */
private const val DEFAULT_ZOOM = 14.0
private const val MIN_ZOOM = 10.0
private const val MAX_ZOOM = 18.0
