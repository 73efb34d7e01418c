/*
 * Renders the top-bar title from observed screen state, using the loaded order's number when there
 * is one and a string resource otherwise.
 */
package com.m404.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.m404.app.R

internal class AdminOrderDetailTitle(
    val stateDelegate: State<AdminOrderDetailViewModel.UiState>,
) {
    // Shows the order number once loaded, otherwise a fallback title.
    @Composable
    operator fun invoke() {
        // Reading value here makes the title recompose whenever the state changes, and the safe
        // cast yields null for any non-Content state.
        val content = stateDelegate.value as? AdminOrderDetailViewModel.UiState.Content
        val title = content?.data?.order?.orderNumber
            ?: stringResource(R.string.admin_order_detail_title_fallback)
        Text(title, fontSize = 16.sp)
    }
}
