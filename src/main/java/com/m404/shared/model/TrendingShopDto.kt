/*
 * Serializable shop name and slug, nested inside a trending product.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable data class TrendingShopDto(val name: String, val slug: String)
