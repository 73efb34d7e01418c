/*
 * Draws the currency filter chip for one lazy list index, so an instance can serve as item
 * content.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Filter chip for one (value, label) currency pair.
class CurrencyChipItem(
        private val items: List<Pair<String, String>>,
        private val state: VendorAccountingViewModel.UiState.Content,
        private val onCurrencySelect: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (value, label) = items[index]
        // Keyed on the callback and the value, so recomposition reuses one click object until
        // either of them changes.
        val item = remember(onCurrencySelect, value) {
            CurrencyClick(onCurrencySelect, value)}
            // The chip is selected only when the state's selectedCurrency equals this pair's
            // value.
            FilterChip(
                selected = state.selectedCurrency == value,
                onClick = item,
                label =CurrencyLabel(label)
            )
    }
}
