package com.m404.app.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 主题颜色配置
 */
@Serializable
data class ThemeColors(
    val primary: String = "#7C3AED",
    @SerialName("primary_variant") val primaryVariant: String = "#5B21B6",
    val secondary: String = "#10B981",
    val background: String = "#0F0F23",
    val surface: String = "#1A1A2E",
    @SerialName("surface_variant") val surfaceVariant: String = "#252547",
    @SerialName("text_primary") val textPrimary: String = "#F0F0F5",
    @SerialName("text_secondary") val textSecondary: String = "#9CA3AF",
    val error: String = "#EF4444",
    val success: String = "#10B981",
    val warning: String = "#F59E0B"
)
