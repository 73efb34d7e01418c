/*
 * Serializable request body whose only field is the new status as a plain string.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LivreurStatusUpdateRequest(val status: String)
