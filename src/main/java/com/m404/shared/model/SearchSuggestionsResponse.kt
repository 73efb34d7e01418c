package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Shared contract for a list of search suggestions.
 */
@Serializable
data class SearchSuggestionsResponse(
    val suggestions: List<SearchSuggestionDto> = emptyList(),
)
