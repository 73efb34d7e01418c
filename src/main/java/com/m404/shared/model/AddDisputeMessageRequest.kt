/*
 * Serializable request body holding the text of one new dispute message.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AddDisputeMessageRequest(val message: String)
