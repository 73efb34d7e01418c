/*
 * Serializable user reference with id and username; neither has a default, so decoding fails when
 * either is absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class OrderUserRefDto(
    val id: String,
    val username: String,
)
