/*
 * Immutable holder for one message's plaintext and its metadata.
 */
package com.m404.app.ui.support

data class DecryptedMessage(
    val id: String,
    val text: String,
    val senderUsername: String,
    val isAdmin: Boolean,
    val createdAt: String,
)
