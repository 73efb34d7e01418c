/*
 * Serializable payload holding a single integer quantity for a cart update.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CatalogUpdateCartItemRequest(val quantity: Int)
