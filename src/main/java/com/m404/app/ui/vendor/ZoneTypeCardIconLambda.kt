/*
 * Bundles an icon and its tint into an object that is itself a no-argument composable function, so
 * it can fill a composable slot; invoking it draws a decorative icon.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

internal class ZoneTypeCardIconLambda(
    private val icon: ImageVector,
    private val iconColor: Color,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null content description keeps the icon out of accessibility announcements.
        Icon(
            icon,
            contentDescription = null,
            tint = iconColor,
            modifier = Modifier
                .padding(10.dp)
                .size(24.dp),
        )
    }
}
