/*
 * Serializable admin channel action reply whose defaulted fields let absent keys decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminChannelActionResponse(
    val success: Boolean = false,
    val message: String = "",
    val channel: AdminChannelDto? = null,
)
