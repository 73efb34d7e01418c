package com.m404.app.ui.vendor

import com.m404.shared.model.VendorPromoDto

/**
 * Lambda implementation for the items key parameter that uses captured context.
 */
class ItemsIndexedKeyLambda(
    private val key: (Int, VendorPromoDto) -> Any,
    private val items: List<VendorPromoDto>
) : (Int) -> Any {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
