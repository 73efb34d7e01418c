/*
 * Holds one combination as form input, keeping price, stock and cost as text.
 */
package com.m404.shared.model

data class VendorCombinationFormItem(
    val combination: Map<String, String> = emptyMap(),
    val price: String = "0.00",
    val stock: String = "-1",
    val isActive: Boolean = true,
    val costPrice: String = ""
) {
    /**
     * Joins entries in map order, e.g. {Color=Red, Size=M} gives "Color: Red / Size: M"; an empty
     * map gives "".
     */
    fun label(): String {
        return combination.entries.joinToString(" / ") { "${it.key}: ${it.value}" }
    }
}
