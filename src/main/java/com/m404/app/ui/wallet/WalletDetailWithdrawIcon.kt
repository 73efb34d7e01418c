/*
 * Draws the upload icon labelled with the localized withdraw string. Its tint comes from the
 * theme's primary color, so it follows theme changes, unlike the deposit icon's fixed tint.
 */
package com.m404.app.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

object WalletDetailWithdrawIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.Default.Upload,
            contentDescription = stringResource(R.string.wallet_withdraw),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
