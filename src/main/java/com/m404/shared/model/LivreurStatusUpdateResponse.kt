/*
 * Serializable status-update result; fields missing from the input decode as failure, an empty
 * message and a null error.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LivreurStatusUpdateResponse(
    val success: Boolean = false,
    val message: String = "",
    val error: String? = null,
)
