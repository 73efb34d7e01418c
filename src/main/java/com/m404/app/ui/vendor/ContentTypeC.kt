/*
 * Exposes the content-type function as an index lookup over the payment method list.
 */
package com.m404.app.ui.vendor

import com.m404.shared.model.PaymentMethodDto

private class ContentTypeC(
    private val contentType: (Any) -> Any?,
    private val items: List<PaymentMethodDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
