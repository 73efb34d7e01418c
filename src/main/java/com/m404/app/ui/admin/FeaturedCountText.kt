/*
 * Renders the featured-list count label as a lazy-list item, filling the admin_featured_count
 * string with the number of products held by the state given at construction.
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
import com.m404.app.ui.admin.AdminFeaturedProductsViewModel.UiState

/** Count label shown above the featured product list. */
internal class FeaturedCountText(
    private val state: UiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The cast to UiState.Content throws for any other state, so this item may only be emitted
        // while the state is Content.
        Text(
            text =
                stringResource(
                    R.string.admin_featured_count,
                    (state as UiState.Content).products.size,
                ),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 4.dp),
        )
    }
}
