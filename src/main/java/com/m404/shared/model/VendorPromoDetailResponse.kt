/*
 * Holds one vendor promo read from the promo_code key, with stats falling back to
 * VendorPromoStatsDto() when the payload omits them.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VendorPromoDetailResponse(
    @SerialName("promo_code") val promoCode: VendorPromoDto,
    val stats: VendorPromoStatsDto = VendorPromoStatsDto(),
)
