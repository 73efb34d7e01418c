/*
 * Login payload that pairs a shop slug, serialized under the key shop_slug, with a username and
 * password.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LivreurLoginRequest(
    @SerialName("shop_slug") val shopSlug: String,
    val username: String,
    val password: String,
)
