/*
 * Serializable payload holding one optional label, which defaults to null when omitted.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class LabelRequest(val label: String? = null)
