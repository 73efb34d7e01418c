/*
 * Labels a product's express surcharge as a plus-prefixed amount from the caller's formatter, or
 * the localized free label when the surcharge is not positive.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.shared.model.ExpressProductDto
import java.text.NumberFormat

@Composable
fun ColumnScope.ExpressProductCardSurchargeOrFreeText(
    formatter: NumberFormat,
    product: ExpressProductDto
) {
    Text(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        text = if (product.express.surcharge > 0)
            "+${formatter.format(product.express.surcharge)}"
        else stringResource(R.string.express_free),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
