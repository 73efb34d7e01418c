/*
 * Renders a small white semibold label for a product card from its express info: a fixed pickup
 * text when pickup is supported, otherwise the surcharge formatted as French currency.
 */
package com.m404.app.ui.products.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.shared.model.ExpressProductInfo

import java.text.NumberFormat
import java.util.Locale

@Composable
fun ProductCardExpressLabel(expressInfo: ExpressProductInfo) {
    // Pickup takes precedence, so the surcharge is never shown when supportsPickup is true.
    if (expressInfo.supportsPickup) {
        Text(
            text = "Retrait sur place",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold
        )
    } else {
        // remember keeps one formatter across recompositions; two fixed fraction digits make a
        // surcharge of 5 read "Express +5,00 €".
        val currencyFormat = remember {
            NumberFormat.getCurrencyInstance(Locale.FRANCE).apply {
                maximumFractionDigits = 2
                minimumFractionDigits = 2
            }
        }
        val formattedSurcharge = currencyFormat.format(expressInfo.surcharge)
        Text(
            text = "Express +$formattedSurcharge",
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
