/*
 * Serializable product variant holding attribute values, a price, and a stock where -1 means
 * unlimited.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ProductCombinationDto(
    val combination: Map<String, String> = emptyMap(),
    val price: Double = 0.0,
    val stock: Int = 0,
) {
    /**
     * Zero and negatives other than -1 count as out of stock.
     */
    val isInStock: Boolean
        get() = stock == -1 || stock > 0

    fun hasUnlimitedStock(): Boolean = stock == -1

    val label: String
        get() = combination.values.joinToString(" / ")

    /**
     * Equal sizes make extra selections fail: {Size:M} against {Size:M, Color:Red} is false.
     */
    fun matches(selectedAttributes: Map<String, String>): Boolean =
        combination.size == selectedAttributes.size &&
            combination.all { (attributeName, value) ->
                selectedAttributes[attributeName] == value
            }
}
