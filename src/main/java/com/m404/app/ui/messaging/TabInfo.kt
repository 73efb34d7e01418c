/*
 * Immutable value holding one tab's nullable type, its label and an integer count.
 */
package com.m404.app.ui.messaging

internal data class TabInfo(
    val type: String?,
    val label: String,
    val count: Int
)
