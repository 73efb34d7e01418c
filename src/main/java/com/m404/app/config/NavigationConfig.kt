/*
 * Holds the sidebar and bottom navigation item lists, decoded with kotlinx.serialization.
 */
package com.m404.app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty lists; the bottom list is read from bottom_nav.
 */
@Serializable
data class NavigationConfig(
    val sidebar: List<NavigationItem> = emptyList(),
    @SerialName("bottom_nav")
    val bottomNav: List<NavigationItem> = emptyList(),
)
