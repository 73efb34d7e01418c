/*
 * Serializable wrapper for one channel, using a default-built AdminChannelDto if absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminChannelDetailResponse(
    val channel: AdminChannelDto = AdminChannelDto(),
)
