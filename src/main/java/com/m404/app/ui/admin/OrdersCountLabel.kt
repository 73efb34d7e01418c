/*
 * Shows a small muted caption with the order total, taken from the screen state's pagination and
 * formatted through a string resource.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

internal class OrdersCountLabel(private val state: AdminOrdersViewModel.UiState) {
    @Composable
    fun LazyItemScope.Content() {
        // The cast requires a Content state; any other UiState throws ClassCastException, so this
        // label may only be composed while content is shown.
        val total = (state as AdminOrdersViewModel.UiState.Content).pagination.total
        Text(
            text = stringResource(R.string.admin_orders_count, total),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 4.dp),
        )
    }
}
