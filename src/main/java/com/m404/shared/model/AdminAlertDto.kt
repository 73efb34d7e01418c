package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * One admin alert; a missing id decodes as an empty string.
 */
@Serializable
data class AdminAlertDto(
    val id: String = "",
)
