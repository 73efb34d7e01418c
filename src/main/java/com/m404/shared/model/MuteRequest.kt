package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * A null hours value mutes without an end time.
 */
@Serializable
data class MuteRequest(val hours: Int? = null)
