/*
 * Shows express orders as a padded lazy list with 12dp gaps, each row an animated card whose
 * assign action passes that order's id up to the caller.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.m404.app.ui.components.AnimatedListItem
import java.text.NumberFormat

@Composable
internal fun BoxScope.ExpressOrdersBoxContent(
    s: VendorOrderListViewModel.ExpressUiState,
    formatter: NumberFormat,
    onAssignClick: (String) -> Unit,
) {
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Callers must pass the Content state; any other ExpressUiState makes this cast throw.
        val orders = (s as VendorOrderListViewModel.ExpressUiState.Content).orders
        // Items are keyed by order id, so ids must be unique and item state follows an order when
        // the list changes.
        itemsIndexed(items = orders, key = { _, order -> order.id }) { index, dto ->
            AnimatedListItem(index = index) {
                ExpressOrderCard(dto, formatter, { onAssignClick(dto.id) })
            }
        }
    }
}
