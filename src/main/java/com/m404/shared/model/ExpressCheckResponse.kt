package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response of the express delivery eligibility check.
 */
@Serializable
data class ExpressCheckResponse(
    @SerialName("eligible_products")
    val eligibleProducts: Map<String, ExpressProductInfo> = emptyMap(),
)
