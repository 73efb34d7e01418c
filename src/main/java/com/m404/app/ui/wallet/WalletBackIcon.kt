/*
 * Exposes a back-arrow icon as a callable object: writing WalletBackIcon() runs the invoke
 * operator, which draws the auto-mirrored arrow labelled with the localized "back" string.
 */
package com.m404.app.ui.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

object WalletBackIcon {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back)
        )
    }
}
