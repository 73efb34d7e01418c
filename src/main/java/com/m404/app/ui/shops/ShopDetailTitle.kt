/*
 * Shows the shop name as a one-line, ellipsized title once the state holds content.
 */
package com.m404.app.ui.shops

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.m404.app.R

@Composable
internal fun ShopDetailTitle(stateDelegate: State<ShopDetailViewModel.UiState>) {
    val state by stateDelegate
    // Loading or error states, or content without a shop name, fall back to the generic shop title
    // string.
    Text(
        (state as? ShopDetailViewModel.UiState.Content)?.shop?.name
            ?: stringResource(R.string.shop_title),
        maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false
    )
}
