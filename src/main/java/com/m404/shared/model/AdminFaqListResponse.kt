/*
 * Serializable admin FAQ listing; items and categories default to empty lists when absent from
 * input.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFaqListResponse(
    val items: List<AdminFaqItemDto> = emptyList(),
    val categories: List<String> = emptyList()
)
