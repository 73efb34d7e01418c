/*
 * Serializable body holding one required username, encoded under the key username.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PgpInitiateRequest(
    val username: String,
)
