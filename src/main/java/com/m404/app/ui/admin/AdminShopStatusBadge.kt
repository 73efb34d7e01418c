/*
 * Draws a small rounded label for a shop's isActive flag. It picks one fixed background colour and
 * string resource for active shops and another pair for inactive ones, with bold white 10sp text.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.shared.model.AdminShopDetailDto

@Composable
internal fun AdminShopStatusBadge(shop: AdminShopDetailDto) {
    // The colour is a Long holding alpha, red, green and blue bytes, as Compose's Color(Long)
    // expects.
    val bgColor = if (shop.isActive) 0xFF4CAF50L else 0xFFF44336L
    val label = stringResource(
        if (shop.isActive) R.string.admin_shops_status_active else R.string.admin_shops_status_inactive,
    )
    // The clip comes before the background so the fill has rounded corners. The padding comes
    // after the background so the padded area is filled too.
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(bgColor))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
