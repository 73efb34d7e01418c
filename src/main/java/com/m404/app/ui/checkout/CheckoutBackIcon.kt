/*
 * Wraps a back callback as a composable lambda that draws an icon button calling onBack on tap,
 * with the shared back-icon content.
 */
package com.m404.app.ui.checkout

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CheckoutBackIcon(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    public override fun invoke() {
        IconButton(
            onClick = onBack,
            content = checkoutScreenBackIconLambda,
        )
    }
}
