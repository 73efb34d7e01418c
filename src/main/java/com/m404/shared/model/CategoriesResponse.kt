/*
 * Wraps category tree items; a missing categories field decodes as empty.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoriesResponse(val categories: List<CategoryTreeItem> = emptyList())
