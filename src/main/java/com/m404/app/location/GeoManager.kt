package com.m404.app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat

/**
 * Device location for the app: enabled once the user has granted a location permission;
 * initialize() takes a first fix through [LocationProvider].
 */
class GeoManager(private val context: Context) {

    private val provider by lazy { LocationProvider(context) }

    /** The last fix taken by [initialize], or null before one arrives. */
    @Volatile
    var lastLocation: Location? = null
        private set

    fun isGeoEnabled(): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    fun initialize() {
        provider.getLastLocation { location -> if (location != null) lastLocation = location }
    }
}
