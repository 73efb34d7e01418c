/*
 * Upload reply in which absent JSON fields decode as false, an empty message and a null
 * proof_photo.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProofPhotoUploadResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("proof_photo") val proofPhoto: ProofPhotoDto? = null
)
