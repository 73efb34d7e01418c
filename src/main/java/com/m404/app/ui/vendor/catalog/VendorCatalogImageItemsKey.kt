/*
 * Maps a row index to a list key by applying key to items[index].
 */
package com.m404.app.ui.vendor.catalog

import kotlin.jvm.internal.Lambda

class VendorCatalogImageItemsKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>,
) :
    Lambda<Any>(1),
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
