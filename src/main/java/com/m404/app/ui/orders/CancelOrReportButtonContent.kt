/*
 * Button body that shows a spinner while an express cancellation is in progress, and otherwise a
 * text label chosen by whether the order is a pickup order.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

internal class CancelOrReportButtonContent(
    private val state: OrderDetailViewModel.UiState.Content,
    private val isPickupOrder: Boolean,
) : (@Composable (RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // The isCancellingExpress flag on the Content state given at construction is the only
        // thing that picks between the two branches.
        if (state.isCancellingExpress) {
            // White, 24 dp, with a 2 dp stroke, drawn in place of the label.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // Pickup orders get the cancel-order label; every other order gets the report-problem
            // label.
            Text(
                stringResource(if (isPickupOrder) R.string.order_detail_cancel_order else R.string.order_detail_report_problem),
            )
        }
    }
}
