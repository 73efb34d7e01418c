/*
 * Maps a string key to one of five bubble styles and each style to a Compose rounded-corner shape;
 * fromKey returns ROUNDED for any unknown key, and CLOUD is the only style whose corners depend on
 * isOwnMessage.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 聊天泡泡形狀
 */
enum class BubbleShape(val key: String, val labelResName: String) {
    ROUNDED("rounded", "bubble_shape_rounded"),
    SHARP("sharp", "bubble_shape_sharp"),
    CLOUD("cloud", "bubble_shape_cloud"),
    MINIMAL("minimal", "bubble_shape_minimal"),
    IOS("ios", "bubble_shape_ios");

    companion object {
        fun fromKey(key: String): BubbleShape = entries.find { it.key == key } ?: ROUNDED
    }

    fun toShape(isOwnMessage: Boolean): Shape {
        return when (this) {
            ROUNDED -> RoundedCornerShape(12.dp)
            SHARP -> RoundedCornerShape(4.dp)
            CLOUD -> {
                // 雲形泡泡：靠近發送方一側的下角較小
                val smallCorner = 4.dp
                val bigCorner = 16.dp
                // For an own message the 4.dp corner is bottomEnd, otherwise bottomStart, and the
                // other three corners are 16.dp.
                RoundedCornerShape(
                    topStart = bigCorner,
                    topEnd = bigCorner,
                    bottomStart = if (isOwnMessage) bigCorner else smallCorner,
                    bottomEnd = if (isOwnMessage) smallCorner else bigCorner
                )
            }

            MINIMAL -> RoundedCornerShape(2.dp)
            IOS -> RoundedCornerShape(18.dp)
        }
    }
}
