/*
 * Describes one navigation entry decoded with kotlinx.serialization; every property has a default,
 * so input missing any key still decodes.
 */
package com.m404.app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The snake_case keys active_routes and badge_source map onto camel-case properties, and absent
 * nullable fields decode as null.
 */
@Serializable
data class NavigationItem(
    val id: String = "",
    val type: String = "link",
    val icon: String? = null,
    val label: String = "",
    val url: String? = null,
    @SerialName("active_routes") val activeRoutes: List<String> = emptyList(),
    val badge: Int? = null,
    @SerialName("badge_source") val badgeSource: String? = null
)
