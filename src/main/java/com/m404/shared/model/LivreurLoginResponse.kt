/*
 * Holds a livreur login result: success flag, optional token, LivreurDto, or error message.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode replies that omit any of them.
 */
@Serializable
data class LivreurLoginResponse(
    val success: Boolean = false,
    val token: String? = null,
    val livreur: LivreurDto? = null,
    val error: String? = null,
)
