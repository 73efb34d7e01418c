/*
 * Draws one payment-method filter chip per lazy-row index, taking the value and label from the
 * pair list and comparing the value with the state's selected payment method.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class AccountingChipItem(
    private val items: List<Pair<String, String>>,
    private val state: VendorAccountingViewModel.UiState.Content,
    private val onPaymentMethodSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (value, label) = items[index]
        val selected = state.selectedPaymentMethod == value
        // The click lambda is keyed on the callback and the value, so recomposition reuses it
        // until either changes. A click reports the value, not the label.
        val handler = remember(onPaymentMethodSelect, value) {
            { onPaymentMethodSelect(value) }
        }
        FilterChip(
            selected = selected,
            onClick = handler,
            label = { Text(label) },
        )
    }
}
