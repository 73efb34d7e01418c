/*
 * Draws a toolbar-style back arrow that calls the supplied onBack lambda when tapped.
 */
package com.m404.app.ui.admin

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

@Composable
fun AdminServerHealthBackButton(
    onBack: () -> Unit,
) {
    IconButton(onClick = onBack) {
        // AutoMirrored flips the arrow in right-to-left layouts, and the localized description
        // gives screen readers a label for this icon-only button.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}
