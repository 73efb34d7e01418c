/*
 * Groups one dispute's details, escrow, buyer, vendor, messages and escrow events into a single
 * kotlinx-serializable object.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing messages or escrow_events keys decode as empty lists; escrowEvents is read and written
 * under the escrow_events key.
 */
@Serializable
data class AdminDisputeDetailResponse(
    val dispute: AdminDisputeDetailDto,
    val escrow: AdminDisputeEscrowDto,
    val buyer: AdminDisputePartyDto,
    val vendor: AdminDisputeVendorDto,
    val messages: List<AdminDisputeMessageDto> = emptyList(),
    @SerialName("escrow_events") val escrowEvents: List<AdminDisputeEscrowEventDto> = emptyList(),
)
