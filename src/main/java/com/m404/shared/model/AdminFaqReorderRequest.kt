/*
 * Serializable list of id–position pairs; items has no default, so decoding requires it.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AdminFaqReorderRequest(
    val items: List<AdminFaqReorderItem>
)
