/*
 * Renders the cart's closing block as a single lazy-list item. It draws a divider, then a
 * full-width row with the subtotal label on one side and the amount on the other, then a
 * full-width checkout button. The state is read only for its subtotal, and the button only
 * forwards taps to onCheckout.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

/**
 * Итоговая секция: подытог корзины и кнопка оформления заказа.
 * Встраивается в LazyColumn отдельным item'ом.
 */
internal class VendorCatalogCartScreenCheckoutSection(
    private val onCheckout: () -> Unit,
    private val state: VendorCatalogCartViewModel.UiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(itemScope: LazyItemScope) {
        HorizontalDivider(modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp))

        // SpaceBetween pushes the label and the amount to opposite ends of the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.vendor_catalog_cart_subtotal),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // State must be UiState.Content, or the cast throws ClassCastException. The subtotal
            // is formatted to two decimals in the default locale, so 12.5 shows as "12.50 EUR", or
            // "12,50 EUR" where a comma is the decimal mark.
            Text(
                text = "%.2f EUR".format((state as VendorCatalogCartViewModel.UiState.Content).subtotal),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The 16 dp gap separates the subtotal row from the button.
        Spacer(Modifier.height(16.dp))

        Button(
            onClick = onCheckout,
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletons.VendorCatalogCartScreenKt.lambda3
        )

        // The 16 dp after the button ends the item with space below it.
        Spacer(Modifier.height(16.dp))
    }
}
