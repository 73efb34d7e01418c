/*
 * Renders the inner row of an express checkout button: an icon chosen by whether the order is
 * pickup, a gap, then a bold white label picked from the selected payment method in the view
 * model's content state, falling back on the pickup flag.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.R

class ExpressCheckoutButtonContent(
    private val state: ExpressCheckoutViewModel.UiState,
    private val isPickup: Boolean
) {
    @Composable
    fun Content(rowScope: RowScope) {
        // Pickup orders show a store icon; every other order shows a bolt.
        val icon = if (isPickup) Icons.Default.Store else Icons.Default.ElectricBolt
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )

        Spacer(Modifier.width(8.dp))

        // The state must be the Content variant; any other variant makes this cast throw.
        val paymentMethod = (state as ExpressCheckoutViewModel.UiState.Content).selectedPaymentMethod
        // Only "cash" and "onsite" get their own labels; any other value, such as "card" with
        // isPickup false, yields express_pay_now.
        val text = when (paymentMethod) {
            "cash" -> stringResource(R.string.express_order_cash)
            "onsite" -> stringResource(R.string.express_order_onsite)
            else -> if (isPickup) stringResource(R.string.express_order_and_pay) else stringResource(R.string.express_pay_now)
        }

        Text(
            text = text,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}
