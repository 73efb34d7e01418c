/*
 * Serializable response holding two UserSearchItem lists; each decodes as empty when its JSON
 * field is missing.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SuggestionsResponse(
    @SerialName("vendors_from_orders") val vendorsFromOrders: List<UserSearchItem> = emptyList(),
    @SerialName("online_contacts") val onlineContacts: List<UserSearchItem> = emptyList(),
)
