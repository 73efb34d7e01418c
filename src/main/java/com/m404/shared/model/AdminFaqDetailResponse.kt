/*
 * Serializable reply pairing one FAQ item with category names, empty when absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFaqDetailResponse(
    val item: AdminFaqItemDto,
    val categories: List<String> = emptyList()
)
