package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============== Contact models ==============

@Serializable
data class AddContactRequest(
    @SerialName("contact_user_id")
    val contactUserId: String
)
