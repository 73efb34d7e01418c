/*
 * Stacks the accounting filters in a column: four horizontally scrolling chip rows for currency,
 * payment method, order type and grouping, then a custom date range row. Each row builds its chip
 * item class from its option list, the shared UI state and its selection callback, then invokes it
 * for each index. Chips read the current selection from the state and report clicks through the
 * callbacks.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class AccountingFilterRows(
    private val currencies: List<Pair<String, String>>,
    private val state: VendorAccountingViewModel.UiState.Content,
    private val onCurrencySelect: (String) -> Unit,
    private val paymentMethods: List<Pair<String, String>>,
    private val onPaymentMethodSelect: (String) -> Unit,
    private val orderTypes: List<Pair<String, String>>,
    private val onOrderTypeSelect: (String) -> Unit,
    private val groupByOptions: List<Pair<String, String>>,
    private val onGroupBySelect: (String) -> Unit,
    private val onCustomDates: (String, String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The row's item count is the list size, so an empty list leaves the row blank. A
                // new chip object is built each time an item composes.
                items(currencies.size) { i ->
                    CurrencyChipItem(currencies, state, onCurrencySelect)(this, i)
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(paymentMethods.size) { i ->
                    AccountingChipItem(paymentMethods, state, onPaymentMethodSelect)(this, i)
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(orderTypes.size) { i ->
                    OrderTypeChipItem(orderTypes, state, onOrderTypeSelect)(this, i)
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(groupByOptions.size) { i ->
                    GroupByChipItem(groupByOptions, state, onGroupBySelect)(this, i)
                }
            }
            // Custom mode applies only when the selected period is exactly the string "custom".
            // The dates pass through from the state unchanged.
            CustomDateRangeRow(
                isCustom = state.selectedPeriod == "custom",
                dateFrom = state.dateFrom,
                dateTo = state.dateTo,
                onSetCustomDates = onCustomDates,
            )
        }
    }
}
