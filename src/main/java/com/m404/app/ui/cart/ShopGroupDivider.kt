/*
 * Draws a padded divider after a shop group unless it is the last group in the current cart
 * content.
 */
package com.m404.app.ui.cart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.shared.model.ShopGroupDto

/**
 * Shop separator: shown between shop groups (except after last).
 */
internal class ShopGroupDivider(
    private val shopGroup: ShopGroupDto,
    private val state: CartViewModel.UiState.Content,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The != check uses equals, so any group equal to the last one also gets no divider;
        // last() throws if shopGroups is empty.
        if (shopGroup != state.shopGroups.last()) {
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.outlineVariant,
            )
        }
    }
}
