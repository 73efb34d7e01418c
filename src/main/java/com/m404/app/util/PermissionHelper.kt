/*
 * Wraps Android runtime permission requests for one ComponentActivity. If the permissions are
 * already held, it answers true at once; otherwise it launches the system dialog and hands the
 * answer to the caller's lambda. Both launchers are registered in the constructor, and the
 * activity result API requires this to happen before the activity is started, so the helper must
 * be created early. A single callback slot holds the pending request, so a second request made
 * before the first is answered replaces the first callback.
 */
package com.m404.app.util

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

class PermissionHelper(private val activity: ComponentActivity) {

    /**
     * Cleared after each delivery so that a stale lambda is never invoked twice.
     */
    private var callback: ((Boolean) -> Unit)? = null

    private val permissionLauncher: ActivityResultLauncher<String> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            callback?.invoke(isGranted)
            callback = null
        }

    /**
     * Reports true only if every requested permission was granted; an empty result map also yields
     * true.
     */
    private val multiPermissionLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { results ->
            callback?.invoke(results.values.all { it })
            callback = null
        }

    fun requestCamera(onResult: (Boolean) -> Unit) {
        requestPermission(Manifest.permission.CAMERA, onResult)
    }

    /**
     * Requires both fine and coarse location to be granted, whereas hasLocationPermission accepts
     * either one.
     */
    fun requestLocation(onResult: (Boolean) -> Unit) {
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            onResult
        )
    }

    fun requestRecordAudio(onResult: (Boolean) -> Unit) {
        requestPermission(Manifest.permission.RECORD_AUDIO, onResult)
    }

    fun requestNotifications(onResult: (Boolean) -> Unit) {
        // Before Android 13 there is no runtime grant for notifications, so the callback gets true
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermission(Manifest.permission.POST_NOTIFICATIONS, onResult)
        } else {
            onResult(true)
        }
    }

    fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    fun hasCameraPermission(): Boolean = hasPermission(Manifest.permission.CAMERA)

    fun hasRecordAudioPermission(): Boolean = hasPermission(Manifest.permission.RECORD_AUDIO)

    fun hasLocationPermission(): Boolean =
        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
        hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            true
        }
    }

    private fun requestPermission(permission: String, onResult: (Boolean) -> Unit) {
        if (hasPermission(permission)) {
            onResult(true)
            return
        }
        this.callback = onResult
        permissionLauncher.launch(permission)
    }

    private fun requestPermissions(permissions: Array<String>, onResult: (Boolean) -> Unit) {
        // If any permission is missing, the whole set is requested again, including those already
        // granted.
        val allGranted = permissions.all { hasPermission(it) }
        if (allGranted) {
            onResult(true)
            return
        }
        this.callback = onResult
        multiPermissionLauncher.launch(permissions)
    }
}
