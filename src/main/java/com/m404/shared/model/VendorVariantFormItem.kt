/*
 * Variant form row that holds price and stock as raw text, keyed by a localId taken from
 * System.nanoTime.
 */
package com.m404.shared.model

data class VendorVariantFormItem(
    val localId: Long = System.nanoTime(),
    val serverId: Int? = null,
    val name: String = "",
    val priceModifier: String = "0.00",
    val stock: String = "0",
)
