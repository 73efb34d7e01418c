/*
 * Serializable pairing of an FAQ item id with an integer position.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFaqReorderItem(
    val id: String,
    val position: Int
)
