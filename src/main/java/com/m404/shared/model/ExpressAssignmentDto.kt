package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Driver assignment of an express order; livreur_name stays null until a driver is named.
 */
@Serializable
data class ExpressAssignmentDto(
    val status: String = "",
    @SerialName("livreur_name") val livreurName: String? = null,
)
