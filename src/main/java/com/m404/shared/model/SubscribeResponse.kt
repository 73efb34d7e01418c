/*
 * Serializable response carrying a single string from the JSON field anonymous_token.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscribeResponse(
    @SerialName("anonymous_token") val anonymousToken: String,
)
