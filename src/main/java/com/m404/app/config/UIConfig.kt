/*
 * Top-level serializable UI configuration combining version numbers, an etag, user info, theme and
 * navigation.
 */
package com.m404.app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both version fields use snake_case keys, and every field has a default, so keys missing from the
 * input fall back to these values.
 */
@Serializable
data class UIConfig(
    @SerialName("config_version") val configVersion: Int = 1,
    @SerialName("schema_version") val schemaVersion: Int = 1,
    val etag: String = "",
    val user: UserInfo = UserInfo(),
    val theme: ThemeConfig = ThemeConfig(),
    val navigation: NavigationConfig = NavigationConfig()
)
