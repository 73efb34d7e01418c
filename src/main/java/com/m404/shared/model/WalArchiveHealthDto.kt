/*
 * Carries a snapshot of write-ahead log archiving and base backup health, mapped to and from JSON
 * with snake_case keys.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, with text falling back to
 * "unknown", counts to zero and timestamps or error to null.
 */
@Serializable
data class WalArchiveHealthDto(
    val status: String = "unknown",
    @SerialName("archive_mode") val archiveMode: String = "unknown",
    @SerialName("archive_command_set") val archiveCommandSet: Boolean = false,
    @SerialName("archived_count") val archivedCount: Int = 0,
    @SerialName("failed_count") val failedCount: Int = 0,
    @SerialName("segment_count") val segmentCount: Int = 0,
    @SerialName("archive_size_mb") val archiveSizeMb: Double = 0.0,
    @SerialName("last_archived_at") val lastArchivedAt: String? = null,
    @SerialName("last_archived_age_min") val lastArchivedAgeMin: Int? = null,
    @SerialName("base_backup_count") val baseBackupCount: Int = 0,
    @SerialName("last_base_backup") val lastBaseBackup: String? = null,
    val error: String? = null
)
