/*
 * A wrapper that composes an icon button calling the supplied onBack lambda when tapped.
 */
package com.m404.app.ui.wallet

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class WithdrawalDetailBackButton(
    private val onBack: () -> Unit
) {

    @Composable
    operator fun invoke() {

        // The icon comes from a shared composable lambda.
        IconButton(
            onClick = onBack,
            content = ComposableSingletonsWithdrawalDetailScreenKt.lambda2
        )

    }

}
