package com.m404.app.ui.sidebar

/**
 * The defaults describe a fresh attempt: not loading and no error yet.
 */
data class TwoFaState(
    val accountId: String,
    val username: String,
    val password: String,
    val isLoading: Boolean = false,
    val error: String? = null,
)
