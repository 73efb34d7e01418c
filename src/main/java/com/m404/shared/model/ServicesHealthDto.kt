/*
 * Serializable snapshot of PostgreSQL, Redis, queue and Tor statuses; every field has a default,
 * so absent JSON keys still decode.
 */
package com.m404.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ServicesHealthDto(
    val postgresql: ServiceStatusDto = ServiceStatusDto(),
    val redis: ServiceStatusDto = ServiceStatusDto(),
    val queue: QueueStatusDto = QueueStatusDto(),
    val tor: ServiceStatusDto = ServiceStatusDto(),
)
