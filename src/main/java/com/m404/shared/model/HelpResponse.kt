/*
 * Serializable response mapping each string key to a list of help items, empty by default.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class HelpResponse(
    val help: Map<String, List<HelpItem>> = emptyMap()
)
