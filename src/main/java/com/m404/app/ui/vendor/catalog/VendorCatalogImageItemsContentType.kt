/*
 * Gives the content type of the row at an index by applying contentType to items[index].
 */
package com.m404.app.ui.vendor.catalog

import kotlin.jvm.internal.Lambda

class VendorCatalogImageItemsContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>,
) :
    Lambda<Any?>(1),
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
