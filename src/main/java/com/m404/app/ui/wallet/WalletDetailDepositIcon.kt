/*
 * Draws the download icon labelled with the localized wallet deposit string; calling the object
 * runs its invoke operator.
 */
package com.m404.app.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.m404.app.R

object WalletDetailDepositIcon {
    @Composable
    operator fun invoke() {
        // The tint is a fixed color literal, not a theme color, so it stays the same in light and
        // dark themes.
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = stringResource(R.string.wallet_deposit),
            tint = Color(0xFF10B981)
        )
    }
}
