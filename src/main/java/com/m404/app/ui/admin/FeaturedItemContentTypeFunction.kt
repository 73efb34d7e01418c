/*
 * Gives every featured-list index a null content type, after reading the item at that index.
 */
package com.m404.app.ui.admin

import com.m404.shared.model.AdminProductSummaryDto

class FeaturedItemContentTypeFunction(
    private val items: List<AdminProductSummaryDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
