/*
 * Recursive serializable category node in which each item nests its child items, forming a tree of
 * any depth.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input missing children or product_count decodes to an empty list and zero.
 */
@Serializable
data class CategoryTreeItem(
    val id: Int,
    val name: String,
    val slug: String,
    val children: List<CategoryTreeItem> = emptyList(),
    @SerialName("product_count") val productCount: Int = 0
)
