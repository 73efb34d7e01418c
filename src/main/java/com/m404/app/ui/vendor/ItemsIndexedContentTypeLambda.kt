package com.m404.app.ui.vendor

import com.m404.shared.model.VendorPromoDto

/**
 * Lambda implementation for the items contentType parameter that uses captured context.
 */
class ItemsIndexedContentTypeLambda(
    private val items: List<VendorPromoDto>
) : (Int) -> Any? {
    /**
     * Always null, so all items share one content type; index must be valid.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
