/*
 * Holds label and action strings, each defaulting to empty when its JSON key is absent.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodCtaDto(
    val label: String = "",
    val action: String = ""
)
