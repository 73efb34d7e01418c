/*
 * Shows a pickup's caller-supplied payment label as small, padded, medium-weight text whose colour
 * depends on the pickup's payment method.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.shared.model.PendingPickupDto

/**
 * Only paymentMethod is read from pickup, compared exactly with "onsite", so any other casing,
 * value or null gets the blue colour.
 */
@Composable
internal fun PickupPaymentLabel(
    pickup: PendingPickupDto,
    paymentLabel: String
) {
    // On-site payment is shown in amber, any other method in blue
    Text(
        text = paymentLabel,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (pickup.paymentMethod == "onsite") Color(0xFFB45309) else Color(0xFF1D4ED8),
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium
    )
}
