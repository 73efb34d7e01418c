/*
 * Serializable result of a contact action: a message plus an optional contact.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactActionResponse(
    val message: String = "",
    val contact: ContactDto? = null,
)
