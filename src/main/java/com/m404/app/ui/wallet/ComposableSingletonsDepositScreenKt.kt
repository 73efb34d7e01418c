/*
 * Holds one composable lambda that draws the auto-mirrored back arrow, with the localized "back"
 * string as its content description, so callers can pass the stored lambda as icon content.
 */
package com.m404.app.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

object `ComposableSingletons$DepositScreenKt` {
    /**
     * Declared var, so code in the module can replace it, and callers get whatever lambda is
     * stored when they read it.
     */
    internal var lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }
}
