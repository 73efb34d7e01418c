/*
 * Obtains one device location and hands it to a caller-supplied callback, choosing between the
 * Play Services fused provider and the platform LocationManager. The fused path accepts a cached
 * fix under two minutes old, otherwise requests a fresh high-accuracy fix, and falls to the native
 * path if that yields null or fails. The native path accepts a cached fix under one minute old,
 * otherwise listens on every enabled provider and races the first update against a 30-second
 * timeout. A flag lets only one of those two deliver.
 */
package com.m404.app.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Device location provider.
 *
 * Tries Google Play Services FusedLocationProvider first.
 * If Play Services is unavailable, falls back to the native Android LocationManager.
 */
class LocationProvider(private val context: Context) {

    companion object {
        private const val TAG = "EXPRESS_LocationProvider"
        /**
         * Upper bound on how long the native path waits for a live update before falling back to
         * the older cached fix or null.
         */
        private const val NATIVE_TIMEOUT_MS = 30_000L
    }

    /** Cached check for Google Play Services availability. */
    private val hasPlayServices: Boolean by lazy {
        // Evaluated on first access and then kept for the life of this instance, so a later change
        // in Play Services status is only seen by a new LocationProvider.
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    /**
     * Lazy, so the fused client is never built when the availability check sends every call
     * straight to the native path.
     */
    private val fusedClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Get the last known location.
     * Uses Fused Location Provider if Play Services available, else native LocationManager.
     */
    fun getLastLocation(callback: (Location?) -> Unit) {
        if (hasPlayServices) {
            Log.d(TAG, "getLastLocation() — using FusedLocationProvider (Play Services available)")
            getFusedLocation(callback)
        } else {
            Log.d(TAG, "getLastLocation() — using native LocationManager (no Play Services)")
            getNativeLocation(callback)
        }
    }

    // ── Fused (Play Services) strategy ───────────────────────────────────────

    private fun getFusedLocation(callback: (Location?) -> Unit) {
        fusedClient.lastLocation
            .addOnSuccessListener { location ->
                if (location != null && System.currentTimeMillis() - location.time < 120_000) {
                    // The window here is 120 000 ms: a fix 90 s old is accepted, while the native
                    // path's 60 s window would reject it.
                    Log.d(TAG, "Fused CACHED — lat=${location.latitude}, lng=${location.longitude}, " +
                            "accuracy=${location.accuracy}m, age=${(System.currentTimeMillis() - location.time) / 1000}s")
                    callback(location)
                } else {
                    Log.d(TAG, "Fused cached ${if (location == null) "NULL" else "STALE (age=${(System.currentTimeMillis() - location.time) / 1000}s)"}" +
                            " — requesting fresh fix")
                    // A missing and an outdated cached fix both take this route.
                    getFreshFusedLocation(callback)
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Fused lastLocation FAILURE — ${e.javaClass.simpleName}: ${e.message} — requesting fresh fix")
                // A failed cache lookup is not reported to the caller; it is handled like a
                // missing fix.
                getFreshFusedLocation(callback)
            }
    }

    private fun getFreshFusedLocation(callback: (Location?) -> Unit) {
        // With a null cancellation token the request cannot be cancelled from here; it ends in one
        // of the two listeners below.
        fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location != null) {
                    Log.d(TAG, "Fused fresh SUCCESS — lat=${location.latitude}, lng=${location.longitude}, " +
                            "accuracy=${location.accuracy}m")
                    callback(location)
                } else {
                    Log.w(TAG, "Fused fresh returned NULL — falling back to native LocationManager")
                    // A null fresh fix and a failed request both end on the native path, the last
                    // fallback for the fused strategy.
                    getNativeLocation(callback)
                }
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Fused fresh FAILURE — ${e.javaClass.simpleName}: ${e.message} — falling back to native")
                getNativeLocation(callback)
            }
    }

    // ── Native Android LocationManager strategy ──────────────────────────────

    @Suppress("MissingPermission")
    private fun getNativeLocation(callback: (Location?) -> Unit) {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // With both providers off no update can arrive, so null is delivered at once instead of
        // after the timeout.
        if (!gpsEnabled && !networkEnabled) {
            Log.w(TAG, "Native: no provider enabled (GPS and network both off)")
            callback(null)
            return
        }

        // Try cached location first (newest of the enabled providers)
        val cached = listOfNotNull(
            if (gpsEnabled) lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null,
            if (networkEnabled) lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) else null
        ).maxByOrNull { it.time }

        // The cached fix is the newer of the GPS and network fixes: GPS 200 s old and network 40 s
        // old picks network, which passes this 60 000 ms check.
        if (cached != null && System.currentTimeMillis() - cached.time < 60_000) {
            Log.d(TAG, "Native: using recent lastKnownLocation — lat=${cached.latitude}, lng=${cached.longitude}, " +
                    "age=${(System.currentTimeMillis() - cached.time) / 1000}s")
            callback(cached)
            return
        }

        // Request a fresh update
        var delivered = false
        // Listener updates and the timeout both run on the main looper, so delivered is read and
        // written on one thread and whichever runs first wins.
        val handler = Handler(Looper.getMainLooper())
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (!delivered) {
                    delivered = true
                    // Cancels the pending timeout; this handler is created per call, so no other
                    // posted work is touched.
                    handler.removeCallbacksAndMessages(null)
                    // The same listener was registered for both providers, so this one call stops
                    // updates from each.
                    lm.removeUpdates(this)
                    Log.d(TAG, "Native SUCCESS — lat=${location.latitude}, lng=${location.longitude}, accuracy=${location.accuracy}m")
                    callback(location)
                }
            }
            @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
            override fun onStatusChanged(p0: String?, p1: Int, p2: Bundle?) {}
        }

        if (gpsEnabled) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }
        if (networkEnabled) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }

        // Timeout — deliver cached location or null
        handler.postDelayed({
            if (!delivered) {
                delivered = true
                lm.removeUpdates(listener)
                // A stale cached fix is still preferred to null when no live update arrived in
                // time.
                if (cached != null) {
                    Log.w(TAG, "Native: timeout after ${NATIVE_TIMEOUT_MS}ms — using stale lastKnownLocation (age=${(System.currentTimeMillis() - cached.time) / 1000}s)")
                    callback(cached)
                } else {
                    Log.w(TAG, "Native: timeout after ${NATIVE_TIMEOUT_MS}ms — no fix obtained")
                    callback(null)
                }
            }
        }, NATIVE_TIMEOUT_MS)
    }
}
