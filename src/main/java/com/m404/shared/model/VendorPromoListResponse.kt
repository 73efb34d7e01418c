/*
 * Holds a page of vendor promos from the promo_codes key plus pagination; a missing field decodes
 * to an empty list or PaginationDto().
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorPromoListResponse(
    @SerialName("promo_codes") val promoCodes: List<VendorPromoDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
)
