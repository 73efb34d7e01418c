/*
 * Models the outcome of a withdrawal, reading its optional detail from the withdrawal_request key.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as success false, an empty message and no
 * detail.
 */
@Serializable
data class WithdrawResponse(
    val success: Boolean = false,
    val message: String = "",
    @SerialName("withdrawal_request") val withdrawalRequest: WithdrawResponseDetail? = null
)
