/*
 * Shows the empty state for a vendor without a shop: an icon, a title, a subtitle and a full-width
 * button that calls onCreateShop. It is drawn inside the centered card that VendorDashboardContent
 * builds when the Content state reports no shop.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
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
 * Declared on ColumnScope, so it can only be called from a column content lambda such as the Card
 * content that hosts it.
 */
@Composable
internal fun ColumnScope.VendorDashboardNoShopContent(
    onCreateShop: () -> Unit,
) {
    // This 24dp padding adds to the card's 32dp outer padding, so the content sits 56dp from each
    // horizontal screen edge.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // contentDescription is null, so accessibility services treat the icon as decorative and
        // read only the texts below.
        Icon(Icons.Filled.Inventory2, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        // Spacers of 16, 8 and 20dp separate icon, title, subtitle and button, since
        // Arrangement.Top adds no spacing of its own.
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.vendor_dashboard_no_shop), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.vendor_dashboard_no_shop_subtitle), fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(20.dp))
        // fillMaxWidth makes the button span the column's width inside its 24dp padding.
        Button(
            onClick = onCreateShop,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.vendor_dashboard_create_shop), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
