/*
 * Describes one payment method decoded from JSON with kotlinx.serialization, mapping the
 * snake_case keys to camelCase properties.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that leaves out a key still decodes, and the nullable
 * fields stay null.
 */
@Serializable
data class PaymentMethodDto(
  val id: String = "",
  val name: String = "",
  val type: String = "",
  val status: String = "",
  val icon: String = "",
  val description: String = "",
  @SerialName("is_mandatory") val isMandatory: Boolean = false,
  @SerialName("is_highlighted") val isHighlighted: Boolean = false,
  val cta: PaymentMethodCtaDto? = null,
  @SerialName("config_url") val configUrl: String? = null,
  @SerialName("active_zone_count") val activeZoneCount: Int? = null,
)
