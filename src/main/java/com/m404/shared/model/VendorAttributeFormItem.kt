/*
 * Holds one attribute's name and values, keyed by a nanosecond timestamp taken at construction.
 */
package com.m404.shared.model

data class VendorAttributeFormItem(
    val localId: Long = System.nanoTime(),
    val name: String = "",
    val values: List<String> = emptyList()
)
