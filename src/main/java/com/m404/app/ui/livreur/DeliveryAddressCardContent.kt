/*
 * Draws the body of the delivery address card. It shows a header with a location icon and, when
 * both coordinates exist, the coordinates and a button that opens them in a map app, followed by
 * any delivery instructions. Content runs inside a ColumnScope and lays everything out in a padded
 * inner Column. The held Context is used only to start the map intent.
 */
package com.m404.app.ui.livreur

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.shared.model.LivreurDeliveryDto

data class DeliveryAddressCardContent(val delivery: LivreurDeliveryDto, val context: Context)
{
    @Composable
    fun ColumnScope.Content()
    {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.LocationOn, contentDescription = null, tint = Color(0xFFF59E0B))
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    stringResource(R.string.livreur_delivery_address),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Both latitude and longitude must be non-null. If either is missing, the coordinate
            // text and the map button are both left out.
            if (delivery.order.deliveryLat != null && delivery.order.deliveryLng != null) {
                // Formats each coordinate to six decimals, so 48.8566 and 2.3522 become
                // "48.856600, 2.352200". The default locale applies, so the decimal separator can
                // differ by device.
                Text(
                    text = "%.6f, %.6f".format(delivery.order.deliveryLat, delivery.order.deliveryLng),
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The click lambda is remembered and keyed on delivery and context, so it is
                // rebuilt only when one of them changes.
                val openMap = remember(delivery, context) {
                    {
                        // The geo URI uses the raw Double text twice, as the position and as the q
                        // query, for example geo:48.8566,2.3522?q=48.8566,2.3522.
                        val uri = Uri.parse(
                            "geo:${delivery.order.deliveryLat},${delivery.order.deliveryLng}?q=${delivery.order.deliveryLat},${delivery.order.deliveryLng}"
                        )
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                }
                OutlinedButton(onClick = openMap, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.livreur_open_maps))
                }
            }

            // Instructions appear only when non-null, under a semibold heading, in the muted
            // onSurfaceVariant color.
            delivery.order.deliveryInstructions?.let { instructions ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    stringResource(R.string.livreur_instructions),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = instructions,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
