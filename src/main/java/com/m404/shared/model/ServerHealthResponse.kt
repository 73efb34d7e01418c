/*
 * Defines a serializable health report that groups per-area status objects, with crypto daemons
 * held in a map keyed by string.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits any section still decodes; the two
 * snake_case JSON keys are mapped with SerialName.
 */
@Serializable
data class ServerHealthResponse(
    val system: SystemHealthDto = SystemHealthDto(),
    val infrastructure: InfrastructureHealthDto = InfrastructureHealthDto(),
    val services: ServicesHealthDto = ServicesHealthDto(),
    @SerialName("crypto_daemons") val cryptoDaemons: Map<String, CryptoDaemonDto> = emptyMap(),
    val backups: BackupInfoDto = BackupInfoDto(),
    @SerialName("wal_archive") val walArchive: WalArchiveHealthDto = WalArchiveHealthDto(),
    val application: AppHealthDto = AppHealthDto(),
)
