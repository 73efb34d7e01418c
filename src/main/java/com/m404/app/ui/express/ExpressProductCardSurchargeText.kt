/*
 * Labels a product's express surcharge with a fixed French delivery prefix and the formatted
 * amount, with no separate free case.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.shared.model.ExpressProductDto
import java.text.NumberFormat

@Composable
fun ColumnScope.ExpressProductCardSurchargeText(
    formatter: NumberFormat,
    product: ExpressProductDto
) {
    Text(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        text = "Livraison +${formatter.format(product.express.surcharge)}",
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
