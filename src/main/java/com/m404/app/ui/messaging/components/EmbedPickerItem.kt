/*
 * Wraps either a product summary or a shop list item, so that one picker list can hold both kinds.
 */
package com.m404.app.ui.messaging.components

import com.m404.shared.model.ProductSummaryDto
import com.m404.shared.model.ShopListItemDto

sealed class EmbedPickerItem {
    data class Product(val dto: ProductSummaryDto) : EmbedPickerItem()
    data class Shop(val dto: ShopListItemDto) : EmbedPickerItem()
}
