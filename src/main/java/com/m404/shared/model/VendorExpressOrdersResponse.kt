/*
 * Serializable wrapper for express orders; an absent orders field decodes as an empty list.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class VendorExpressOrdersResponse(val orders: List<VendorExpressOrderDto> = emptyList())
