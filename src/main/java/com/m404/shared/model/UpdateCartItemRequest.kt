/*
 * Serializable request body carrying the new quantity for a cart item.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCartItemRequest(val quantity: Int)
