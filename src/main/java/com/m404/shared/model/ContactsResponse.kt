/*
 * Serializable wrapper for a contact list; an absent contacts field decodes as empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ContactsResponse(
    val contacts: List<ContactDto> = emptyList()
)
