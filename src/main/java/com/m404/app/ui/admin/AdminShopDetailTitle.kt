/*
 * Shows the shop name as the title, or a default string resource when the state is not Content.
 */
package com.m404.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.m404.app.R

@Composable
fun AdminShopDetailTitle(state: State<AdminShopDetailViewModel.UiState>) {
    // Reading value subscribes this composable to state changes.
    val uiState = state.value

    Text(
        text = (uiState as? AdminShopDetailViewModel.UiState.Content)?.data?.shop?.name
            ?: stringResource(R.string.admin_shop_detail_default_title)
    )
}
