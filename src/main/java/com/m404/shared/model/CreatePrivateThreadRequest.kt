/*
 * Request body naming one recipient, serialized under the JSON key recipient_id.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePrivateThreadRequest(
    @SerialName("recipient_id")
    val recipientId: String,
)
