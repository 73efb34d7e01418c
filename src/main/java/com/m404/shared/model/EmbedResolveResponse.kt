/*
 * Holds one EmbedData under the JSON key embed as a serializable response body.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class EmbedResolveResponse(
    val embed: EmbedData,
)
