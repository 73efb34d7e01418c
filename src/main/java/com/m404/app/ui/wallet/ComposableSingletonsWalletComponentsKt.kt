/*
 * Stores one composable lambda that draws the copy icon at 18 dp, tinted with the theme's primary
 * color and labelled with the localized "copy" string for accessibility.
 */
package com.m404.app.ui.wallet

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

object `ComposableSingletons$WalletComponentsKt` {
    /**
     * The icon, string and color are read inside the lambda, so each composition uses the current
     * theme and locale rather than values captured when the object is created.
     */
    internal var lambda_1: @Composable () -> Unit = {
        val contentCopy = Icons.Default.ContentCopy
        val description = stringResource(R.string.copy)
        val primary = MaterialTheme.colorScheme.primary
        Icon(
            imageVector = contentCopy,
            contentDescription = description,
            modifier = Modifier.size(18.dp),
            tint = primary
        )
    }
}
