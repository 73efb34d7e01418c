/*
 * Fills the location-permission button's row with a small progress spinner while a location lookup
 * is running, and with the allow-location label otherwise.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R

@JvmInline
value class LocationRequestButtonContent(
    private val isLocating: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        if (isLocating) {
            // The 20 dp spinner with a 2 dp stroke and the onPrimary colour takes the label's
            // place on the button's primary-coloured background.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(stringResource(R.string.product_allow_location))
        }
    }
}
