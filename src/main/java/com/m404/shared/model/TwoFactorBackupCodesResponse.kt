/*
 * Every field has a default, so an empty object decodes as failure with no codes.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TwoFactorBackupCodesResponse(
    val success: Boolean = false,
    val error: String? = null,
    @SerialName("backup_codes") val backupCodes: List<String> = emptyList(),
)
