/*
 * Chooses the checkout button's label from the cart state: a small spinner while the cart is
 * clearing, otherwise the checkout text.
 */
package com.m404.app.ui.cart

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

/**
 * Checkout button label slot: spinner vs text.
 */
internal class CheckoutButtonContent(
    private val state: CartViewModel.UiState.Content,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // isClearing is the only flag checked, so isUpdating alone still shows the text.
        if (state.isClearing) {
            // Sized at 20 dp with a 2 dp stroke and tinted with the theme's onPrimary colour.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text = stringResource(R.string.vendor_catalog_cart_checkout))
        }
    }
}
