/*
 * Serializable setup reply carrying a single GroupEpochDto as its only field.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupKeySetupResponse(val epoch: GroupEpochDto)
