/*
 * Serializable promo-removal result; both fields have defaults, so a payload missing either one
 * still decodes.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class RemovePromoResponse(
    val success: Boolean = false,
    val message: String = "",
)
