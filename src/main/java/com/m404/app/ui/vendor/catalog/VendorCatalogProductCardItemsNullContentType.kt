/*
 * Returns null as the content type for every item it receives.
 */
package com.m404.app.ui.vendor.catalog

import kotlin.jvm.internal.Lambda

object VendorCatalogProductCardItemsNullContentType :
    Lambda<Nothing?>(1),
    Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
