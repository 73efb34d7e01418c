/*
 * Renders the content state's cart count as badge text; the RowScope receiver lets it sit inside a
 * Badge's content lambda.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CartBadgeCountText(content: ExpressProductsViewModel.UiState.Content) {
    Text("${content.cartCount}")
}
