package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Interface Livreur ───────────────────────────────────────────────────────

@Serializable
data class LivreurDeliveryDto(
    val id: String,
    val status: String = "",
    val order: LivreurOrderDto,
    @SerialName("cash_amount") val cashAmount: Double? = null,
    @SerialName("assigned_at") val assignedAt: String? = null,
    @SerialName("picked_up_at") val pickedUpAt: String? = null,
    @SerialName("arrived_at") val arrivedAt: String? = null,
    @SerialName("cash_received_at") val cashReceivedAt: String? = null,
    @SerialName("completed_at") val completedAt: String? = null,
    @SerialName("has_proof_photo") val hasProofPhoto: Boolean = false,
    @SerialName("proof_photo_thumbnail_url") val proofPhotoThumbnailUrl: String? = null,
)
