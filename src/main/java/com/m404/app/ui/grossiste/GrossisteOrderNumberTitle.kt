/*
 * Shows the title for an order detail screen. Once the view model's state is loaded content, it
 * uses the order number; in every other state it uses a generic order label.
 */
package com.m404.app.ui.grossiste

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.m404.app.R
import com.m404.app.ui.vendor.VendorOrderDetailViewModel

internal class GrossisteOrderNumberTitle(
    private val stateDelegate: State<VendorOrderDetailViewModel.UiState>
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Reading value during composition subscribes this title, so it recomposes when the state
        // changes.
        val state = stateDelegate.value
        if (state is VendorOrderDetailViewModel.UiState.Content) {
            // A long order number is cut to one line and ends with an ellipsis.
            Text(
                text = state.order.orderNumber,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        } else {
            Text(stringResource(R.string.grossiste_order))
        }
    }
}
