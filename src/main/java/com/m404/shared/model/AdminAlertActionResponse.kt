/*
 * Serializable result of an admin alert action; absent fields decode as false and an empty
 * message.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminAlertActionResponse(
    val success: Boolean = false,
    val message: String = ""
)
