/*
 * Serializable request body holding one role string, encoded under the JSON key "role".
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable data class UpdateMemberRoleRequest(val role: String)
