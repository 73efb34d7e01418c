/*
 * Decodes a vendor from snake_case JSON; missing ids become null while missing names fall back to
 * a dash.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminDisputeVendorDto(
    @SerialName("user_id") val userId: String? = null,
    val username: String = "-",
    @SerialName("shop_name") val shopName: String = "-",
    @SerialName("shop_id") val shopId: String? = null,
)
