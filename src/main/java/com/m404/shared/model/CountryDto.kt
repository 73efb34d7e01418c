/*
 * Serializable country record; code and name have no defaults, so decoding requires both.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CountryDto(
    val code: String,
    val name: String
)
