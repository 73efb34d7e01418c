/*
 * Request body naming one user, serialized with its id under the key user_id.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddThreadMemberRequest(
    @SerialName("user_id") val userId: String
)
