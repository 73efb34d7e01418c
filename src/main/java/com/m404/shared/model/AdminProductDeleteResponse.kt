/*
 * Result of an admin product delete; absent JSON fields decode as false and empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminProductDeleteResponse(
    val success: Boolean = false,
    val message: String = ""
)
