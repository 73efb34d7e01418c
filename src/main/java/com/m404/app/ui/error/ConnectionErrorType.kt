/*
 * Defines the four connection error kinds as singletons, each holding resource IDs for a title and
 * description, an icon, and tip string IDs for display. The class is sealed, so a when over
 * ConnectionErrorType can be exhaustive without an else branch.
 */
package com.m404.app.ui.error

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.ui.graphics.vector.ImageVector
import com.m404.app.R

/**
 * tips holds string resource IDs, not text, and has two or three entries depending on the kind, so
 * readers must not assume a fixed count.
 */
sealed class ConnectionErrorType(
    val titleResId: Int,
    val descriptionResId: Int,
    val icon: ImageVector,
    val tips: List<Int>,
) {
    /**
     * Returned whenever the device reports offline, before the message is inspected.
     */
    data object NoInternet : ConnectionErrorType(
        titleResId = R.string.error_no_internet_title,
        descriptionResId = R.string.error_no_internet_desc,
        icon = Icons.Default.WifiOff,
        tips = listOf(
            R.string.error_no_internet_tip1,
            R.string.error_no_internet_tip2,
            R.string.error_no_internet_tip3,
        ),
    )

    /**
     * Returned when the message matches neither the proxy keywords nor the Tor keywords.
     */
    data object ServerUnreachable : ConnectionErrorType(
        titleResId = R.string.error_server_title,
        descriptionResId = R.string.error_server_desc,
        icon = Icons.Outlined.Dns,
        tips = listOf(
            R.string.error_server_tip1,
            R.string.error_server_tip2,
        ),
    )

    data object TorNetworkFailure : ConnectionErrorType(
        titleResId = R.string.error_tor_network_title,
        descriptionResId = R.string.error_tor_network_desc,
        icon = Icons.Default.CloudOff,
        tips = listOf(
            R.string.error_tor_network_tip1,
            R.string.error_tor_network_tip2,
            R.string.error_tor_network_tip3,
        ),
    )

    /**
     * Returned for messages matching the proxy keywords, which are checked ahead of the Tor
     * keywords.
     */
    data object ProxyIssue : ConnectionErrorType(
        titleResId = R.string.error_proxy_title,
        descriptionResId = R.string.error_proxy_desc,
        icon = Icons.Default.ErrorOutline,
        tips = listOf(
            R.string.error_proxy_tip1,
            R.string.error_proxy_tip2,
        ),
    )
}
