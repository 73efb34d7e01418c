/*
 * Renders a back-arrow icon button that runs the caller's onBack lambda when tapped; the arrow
 * mirrors in right-to-left layouts and uses the localized back string as its description.
 */
package com.m404.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.m404.app.R

@Composable
internal fun SettingsScreenBackButton(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
    }
}
