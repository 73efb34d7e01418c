/*
 * Formats a product price to two decimals followed by the euro sign and shows it as bold text in
 * the primary colour.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.m404.app.ui.theme.Spacing

// Label de prix d'un produit dans le picker.
@Composable
internal fun ProductPriceLabel(price: Double) {
    // String.format uses the default locale, so 12.5 shows as "12.50 €" in English and "12,50 €"
    // in French.
    val priceText = String.format("%.2f \u20ac", price)
    Text(
        priceText,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.xs),
    )
}
