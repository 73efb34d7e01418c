/*
 * Serializable wrapper that nests one CatalogPaymentOrderDto in its order property.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorCatalogPaymentResponse(
    val order: CatalogPaymentOrderDto
)
