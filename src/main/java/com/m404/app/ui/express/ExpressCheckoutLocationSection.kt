/*
 * Shows the delivery-location part of express checkout: a header row with the cart's saved GPS
 * coordinates and a mini map, then a field for delivery instructions. Every value is read from the
 * view model's Content state. Edits to the instructions go back through the view model, so the
 * field shows only what the state holds after each update.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.m404.app.ui.map.OsmMiniMap
import java.util.Locale

@Composable
internal fun ExpressCheckoutLocationSection(
    state: ExpressCheckoutViewModel.UiState,
    viewModel: ExpressCheckoutViewModel
) {
    // Shadows the parameter with a hard cast, so any UiState other than Content throws
    // ClassCastException here; the caller must only show this section once content is loaded.
    val state = state as ExpressCheckoutViewModel.UiState.Content
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.LocationOn,
            contentDescription = null,
            tint = Color(0xFFF59E0B)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                stringResource(R.string.express_gps_position),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // GPS position
            val deliveryLat = state.cart.deliveryLat
            val deliveryLng = state.cart.deliveryLng
            // The coordinates and map appear only when both latitude and longitude are set; if
            // either is null, the column shows just the title.
            if (deliveryLat != null && deliveryLng != null) {
                // Locale.US keeps a dot as the decimal separator, so the comma between the two
                // numbers stays unambiguous; for example 48.856613 and 2.352222 render as
                // "48.8566, 2.3522".
                Text(
                    String.format(
                        Locale.US,
                        "%.4f, %.4f",
                        deliveryLat,
                        deliveryLng
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Origin and marker are both the delivery point, and the trailing callback ignores
                // its two arguments.
                OsmMiniMap(
                    originLat = deliveryLat,
                    originLng = deliveryLng,
                    markerLat = deliveryLat,
                    markerLng = deliveryLng,
                    { _, _ -> }
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(12.dp))

    // Delivery instructions
    val delIns = state.deliveryInstructions
    // The field is bound to the state, so typed text appears only after updateDeliveryInstructions
    // changes deliveryInstructions; the change lambda is remembered per view model so it stays the
    // same across recompositions.
    OutlinedTextField(
        value = delIns,
        onValueChange = remember(viewModel) {
            { viewModel.updateDeliveryInstructions(it) }
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.express_delivery_instructions)) },
        placeholder = { Text(stringResource(R.string.express_delivery_instructions_placeholder)) },
        maxLines = 3
    )
}
