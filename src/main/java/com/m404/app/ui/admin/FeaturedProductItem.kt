/*
 * Binds one featured product to FeaturedProductCard, turning its zero-based index into a one-based
 * position and first/last flags, and sends move and remove actions to the view model.
 */
package com.m404.app.ui.admin

import androidx.compose.runtime.Composable
import com.m404.app.ui.admin.AdminFeaturedProductsViewModel.UiState
import com.m404.shared.model.AdminProductSummaryDto

/** A single featured product card in the list. */
internal class FeaturedProductItem(
    private val product: AdminProductSummaryDto,
    private val index: Int,
    private val state: UiState,
    private val viewModel: AdminFeaturedProductsViewModel,
) {
    @Composable
    operator fun invoke() {
        // The isLast check requires a Content state. For example, index 2 of 3 products gives
        // position 3 and isLast true. Moves go by index, while removal goes by product id.
        FeaturedProductCard(
            product = product,
            position = index + 1,
            isFirst = index == 0,
            isLast = index == (state as UiState.Content).products.size - 1,
            onMoveUp = { viewModel.moveUp(index) },
            onMoveDown = { viewModel.moveDown(index) },
            onRemove = { viewModel.removeFeatured(product.id) },
        )
    }
}
