package com.m404.shared.model

import kotlinx.serialization.Serializable

/** Escrow nested inside a vendor dispute. */
@Serializable
data class VendorDisputeEscrowDto(
    val id: String,
    val amount: Double = 0.0,
    val currency: String = "",
    val status: String = "",
)
