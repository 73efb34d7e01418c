package com.m404.app.ui.map

import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

/**
 * An osmdroid [MapView] in Compose, centred on ([latitude], [longitude]) at [zoom]. A tap on the
 * map (not on a marker being dragged) reports its point to [onMapClick]; [onMapViewReady] adds the
 * overlays, again on each update when [clearOverlaysOnUpdate] is set. A long press goes to [onLongPress];
 * [zoomButtons] shows osmdroid's own zoom buttons.
 */
@Composable
fun OsmdroidMapView(
    latitude: Double,
    longitude: Double,
    zoom: Double,
    modifier: Modifier = Modifier,
    autoDrawTiles: Boolean = true,
    onMapClick: (Double, Double) -> Unit = { _, _ -> },
    onMapViewReady: (MapView) -> Unit = {},
    clearOverlaysOnUpdate: Boolean = false,
    dragState: MapDragState? = null,
    zoomButtons: Boolean = true,
    onLongPress: (Double, Double) -> Unit = { _, _ -> },
) {
    val longPress by rememberUpdatedState(onLongPress)
    val click by rememberUpdatedState(onMapClick)
    val taps = remember {
        MapEventsOverlay(object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                if (dragState?.isDragging == true) return false
                click(p.latitude, p.longitude)
                return true
            }

            override fun longPressHelper(p: GeoPoint): Boolean {
                longPress(p.latitude, p.longitude)
                return false
            }
        })
    }
    AndroidView(
        factory = { context ->
            MapView(context).apply {
                setTileSource(TileSourceFactory.MAPNIK)
                setMultiTouchControls(true)
                zoomController.setVisibility(if (zoomButtons) CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT else CustomZoomButtonsController.Visibility.NEVER)
                isTilesScaledToDpi = autoDrawTiles
                controller.setZoom(zoom)
                controller.setCenter(GeoPoint(latitude, longitude))
                // A marker being dragged keeps the gesture: the parent list does not scroll it away.
                setOnTouchListener { v, e ->
                    if (e.action == MotionEvent.ACTION_DOWN) v.parent?.requestDisallowInterceptTouchEvent(true)
                    false
                }
                overlays.add(taps)
                onMapViewReady(this)
            }
        },
        update = { view ->
            view.controller.setZoom(zoom)
            if (clearOverlaysOnUpdate) {
                view.overlays.clear()
                view.overlays.add(taps)
                onMapViewReady(view)
            }
            view.invalidate()
        },
        modifier = modifier,
    )
}
