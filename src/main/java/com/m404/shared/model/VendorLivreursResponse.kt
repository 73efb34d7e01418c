/*
 * Wraps a livreur list; a missing livreurs key decodes as an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorLivreursResponse(
    val livreurs: List<VendorLivreurDto> = emptyList(),
)
