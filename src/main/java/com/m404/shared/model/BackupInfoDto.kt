package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Backup / storage stats. */
@Serializable
data class BackupInfoDto(
    val available: Boolean = false,
    @SerialName("last_backup") val lastBackup: String? = null,
    @SerialName("db_size_mb") val dbSizeMb: Double = 0.0,
    @SerialName("storage_size_mb") val storageSizeMb: Double = 0.0,
    val count: Int = 0
)
