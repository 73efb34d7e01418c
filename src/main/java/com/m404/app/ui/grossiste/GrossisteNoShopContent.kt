/*
 * Shows the empty state for a wholesaler without a shop: a storefront icon, a title, a subtitle
 * and a full-width button that calls onCreateShop. Everything is centred horizontally in a padded
 * column stacked from the top.
 */
package com.m404.app.ui.grossiste

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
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

@Composable
internal fun ColumnScope.GrossisteNoShopContent(onCreateShop: () -> Unit) {
    // Top to bottom: 48dp icon, 16dp gap, title, 8dp gap, subtitle, 20dp gap, then the button.
    Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.Storefront, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        // The title is 16sp semi-bold in onSurface, set apart from the lighter 14sp
        // onSurfaceVariant subtitle below.
        Text(text = stringResource(R.string.grossiste_no_shop), color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(text = stringResource(R.string.grossiste_create_shop_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.height(20.dp))
        // fillMaxWidth widens the otherwise wrap-content column to its full allowed width less
        // 24dp each side, so the centred items centre across that width.
        Button(onClick = onCreateShop, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.grossiste_create_shop))
        }
    }
}
