/*
 * Serializable record of an id and username; username may be omitted when decoding.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminLogAdminDto(
    val id: String,
    val username: String = "",
)
