/*
 * Carries a review buyer's username and avatar, both optional; missing JSON keys decode as null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ReviewBuyerDto(
    val username: String? = null,
    val avatar: String? = null,
)
