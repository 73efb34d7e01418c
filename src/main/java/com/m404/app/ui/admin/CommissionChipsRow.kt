/*
 * Shows one equally weighted commission chip per coin, in the fixed order BTC, XMR, LTC. A coin
 * missing from the map is shown as a formatted 0.0.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun FlowRowScope.CommissionChipsRow(commissions: Map<String, Double>) {
    listOf("BTC", "XMR", "LTC").forEach { coin ->
        CommissionChip(
            currency = coin,
            amount = formatCrypto(commissions[coin] ?: 0.0, coin),
            modifier = Modifier.weight(1f),
        )
    }
}
