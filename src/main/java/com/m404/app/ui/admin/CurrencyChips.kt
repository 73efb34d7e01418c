/*
 * Renders one filter chip per currency choice in a flow row. Tapping a chip writes its code into
 * the shared selection state and passes it to the view model's currency filter, so the highlighted
 * chip and the active filter stay in step.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.m404.app.R

internal class CurrencyChips(
    private val viewModel: AdminOrdersViewModel,
    private val selectedCurrency: MutableState<String?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        // The first entry has a null code, so choosing it clears the filter; its label is
        // localized, while the others show their code as-is.
        listOf(null to stringResource(R.string.all), "BTC" to "BTC", "XMR" to "XMR", "LTC" to "LTC", "EUR" to "EUR").forEach { (code, label) ->
            val onClick = remember(code, viewModel) {
                { selectedCurrency.value = code; viewModel.setCurrencyFilter(code) }
            }
            FilterChip(
                selected = selectedCurrency.value == code,
                onClick = onClick,
                label = { Text(label) },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = MaterialTheme.colorScheme.tertiary,
                    selectedLabelColor = MaterialTheme.colorScheme.onTertiary,
                ),
            )
        }
    }
}
