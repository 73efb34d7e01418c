/*
 * Decodes two-factor status; missing keys decode as disabled with zero remaining backup codes.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorStatusResponse(
    val enabled: Boolean = false,
    @SerialName("remaining_backup_codes") val remainingBackupCodes: Int = 0
)
