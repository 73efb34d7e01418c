/*
 * A missing name decodes as empty, and a missing city as null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class UserSearchShopDto(
    val name: String = "",
    val city: String? = null,
)
