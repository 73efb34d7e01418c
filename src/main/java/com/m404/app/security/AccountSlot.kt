package com.m404.app.security

import kotlinx.serialization.Serializable

/**
 * One entry of the multi-account registry kept by [AccountManager] (stored as JSON).
 * accountId is derived from the username; credentials and session data live under "ma_<accountId>".
 */
@Serializable
data class AccountSlot(
    val accountId: String,
    val username: String,
    val role: String,
    val profilePictureUrl: String? = null,
    val lastUsedTimestamp: Long = 0L,
    val accountType: String = "user",
    val shopSlug: String? = null,
)
