/*
 * Holds a back callback and, when called as a composable, draws an arrow icon button that runs
 * that callback on each tap.
 */
package com.m404.app.ui.vendor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

// Navigation icon of the dashboard's top app bar.
internal class VendorDashboardBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    public override operator fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the localized back
            // string labels the icon for screen readers.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }
    }
}
