/*
 * Serializable FAQ entries grouped under string keys; a missing faq field decodes as an empty map.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class FaqResponse(
    val faq: Map<String, List<FaqItemDto>> = emptyMap(),
)
