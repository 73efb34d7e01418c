package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without a "thread" object; avatar_url is optional.
 */
@Serializable
data class ThreadDetailResponse(
    val thread: ThreadDto,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
