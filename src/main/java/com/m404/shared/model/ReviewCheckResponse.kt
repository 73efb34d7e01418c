/*
 * Serializable reply to a review eligibility check, with an optional error, order and shop.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing a key still decodes, as not eligible with nulls.
 */
@Serializable
data class ReviewCheckResponse(
    val eligible: Boolean = false,
    val error: String? = null,
    val order: ReviewOrderDto? = null,
    val shop: ReviewShopDto? = null,
)
