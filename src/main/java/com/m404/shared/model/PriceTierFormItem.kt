package com.m404.shared.model

/**
 * A single editable price tier row in a form.
 */
data class PriceTierFormItem(
    val localId: Long = System.nanoTime(),
    val minQuantity: String = "",
    val value: String = "",
    /** Associated SKU id, or null */
    val skuId: Int? = null,
)
