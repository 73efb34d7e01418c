/*
 * Serializable setup payload mapping each String key to exactly one GroupKeyEnvelopeDto, so keys
 * never repeat.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupKeySetupRequest(val envelopes: Map<String, GroupKeyEnvelopeDto>)
