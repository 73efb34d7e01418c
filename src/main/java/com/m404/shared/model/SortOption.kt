package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * A sort choice: the value sent to the server and the label shown for it.
 */
@Serializable
data class SortOption(
    val value: String = "",
    val label: String = "",
)
