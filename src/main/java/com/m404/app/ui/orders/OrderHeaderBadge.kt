/*
 * Shows a small text label naming an order's delivery type, pickup or express, in a
 * caller-supplied color.
 */
package com.m404.app.ui.orders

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

/** Order header badge: express vs pickup delivery type. */
private class OrderHeaderBadge(
    private val isPickupOrder: Boolean,
    private val badgeColor: Color,
) {
    /**
     * Draws only the text: badgeColor is applied as the text color, and no background is set here.
     */
    @Composable
    operator fun invoke() {
        // True picks the pickup string and false the express one; the label is padded 6 dp
        // horizontally and 2 dp vertically.
        Text(
            text =
                stringResource(
                    if (isPickupOrder) R.string.order_detail_badge_pickup else R.string.order_detail_badge_express,
                ),
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = badgeColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
