package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Cart validation outcome; an absent valid flag decodes as false.
 */
@Serializable
data class ValidationResult(
    val valid: Boolean = false,
)
