/*
 * Admin messages plus server_time text, both empty by default when input omits them.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class AdminPollResponse(
    val messages: List<AdminMessageDto> = emptyList(),
    @SerialName("server_time") val serverTime: String = "",
)
