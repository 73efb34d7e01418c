package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One search suggestion; title is empty when absent.
 */
@Serializable
data class SearchSuggestionDto(
    val title: String = "",
)
