/*
 * Serializable response carrying a list of group epochs, empty when the field is missing.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupKeysResponse(
    val epochs: List<GroupEpochDto> = emptyList()
)
