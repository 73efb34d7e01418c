package com.m404.app.ui.cart

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.app.ui.cart.components.ShopGroupHeader
import com.m404.shared.model.ShopGroupDto

/**
 * Shop-group header item: shows the shop name, item count and subtotal.
 */
internal class ShopGroupHeaderItem(
    private val shopGroup: ShopGroupDto,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Item count is the size of the group's items list, so three entries show 3.
        ShopGroupHeader(shopGroup.shop.name, shopGroup.items.size, shopGroup.subtotal)
    }
}
