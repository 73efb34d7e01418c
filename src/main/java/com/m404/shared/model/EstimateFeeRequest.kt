/*
 * Serializable request with one required amount; decoding fails when the amount key is absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class EstimateFeeRequest(
    val amount: Double,
)
