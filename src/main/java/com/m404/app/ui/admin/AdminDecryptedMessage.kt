/*
 * Holds one message's id, text, admin-reply flag and creation-time string, compared by value.
 */
package com.m404.app.ui.admin

data class AdminDecryptedMessage(
    val id: String,
    val text: String,
    val isAdminReply: Boolean,
    val createdAt: String
)
