/*
 * Fetches the update manifest as JSON through the proxy and maps it into an UpdateInfo.
 * version_code, apk_sha256 and signature are required, so if any is missing JSONObject throws and
 * the function returns null. version_name and changelog default to empty, and apk_size defaults to
 * 0. A non-200 status, a network error or unparsable JSON also yields null.
 */
package com.m404.app.security

import android.util.Log
import com.m404.app.security.UpdateManager.UpdateInfo
import com.m404.app.util.Constants
import com.m404.app.util.NetworkUtils
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun fetchVersionInfo(): UpdateInfo? {
    return try {
        val proxy = NetworkUtils.createSocksProxy()
        val url = URL(Constants.UPDATE_URL)
        val connection = url.openConnection(proxy) as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 30_000
        connection.readTimeout = 30_000
        val responseText = try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("UpdateManager", "Version check returned ${connection.responseCode}")
                // Returns null from fetchVersionInfo itself, and the finally below still
                // disconnects.
                return null
            }
            connection.inputStream.bufferedReader().readText()
        } finally {
            // The body is read fully into a string before this runs, so parsing needs no open
            // connection.
            connection.disconnect()
        }
        val json = JSONObject(responseText)
        UpdateInfo(
            versionCode = json.getInt("version_code"),
            versionName = json.optString("version_name", ""),
            apkSha256 = json.getString("apk_sha256"),
            signature = json.getString("signature"),
            changelog = json.optString("changelog", ""),
            apkSize = json.optLong("apk_size", 0L)
        )
    } catch (e: Exception) {
        Log.e("UpdateManager", "Failed to fetch version info", e)
        null
    }
}
