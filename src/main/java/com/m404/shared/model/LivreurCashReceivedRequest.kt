package com.m404.shared.model

import kotlinx.serialization.Serializable

/**
 * Cash amount the driver collected at the door.
 */
@Serializable
data class LivreurCashReceivedRequest(val amount: Double)
