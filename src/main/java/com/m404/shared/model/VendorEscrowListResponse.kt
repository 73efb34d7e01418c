/*
 * Groups escrows, pagination and statuses; every field has a default, so absent keys still decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorEscrowListResponse(
    val escrows: List<VendorEscrowDto> = emptyList(),
    val pagination: PaginationDto = PaginationDto(),
    val statuses: List<String> = emptyList(),
)
