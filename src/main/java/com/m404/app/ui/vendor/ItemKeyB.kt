/*
 * Maps a list index to the key function's result for that payment method.
 */
package com.m404.app.ui.vendor

import com.m404.shared.model.PaymentMethodDto

private class ItemKeyB(
    private val key: (Any) -> Any,
    private val items: List<PaymentMethodDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
