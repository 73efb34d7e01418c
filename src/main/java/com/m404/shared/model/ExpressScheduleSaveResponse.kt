package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes as a failure with no error text.
 */
@Serializable
data class ExpressScheduleSaveResponse(
    val success: Boolean = false,
    val error: String? = null,
)
