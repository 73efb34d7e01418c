/*
 * Shows the cart item count from the loaded content state inside a Material 3 badge.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable

@Composable
fun BoxScope.CartBadge(
    content: ExpressProductsViewModel.UiState.Content,
) {
    Badge { CartBadgeCountText(content = content) }
}
