/*
 * Wraps an optional user preview, so a missing user key decodes as null.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class UserPreviewResponse(val user: UserPreviewDto? = null)
