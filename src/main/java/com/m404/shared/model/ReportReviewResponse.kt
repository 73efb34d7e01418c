/*
 * Serializable result of a report review: a success flag plus an optional message and error text.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still works when any key is absent.
 */
@Serializable
data class ReportReviewResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
