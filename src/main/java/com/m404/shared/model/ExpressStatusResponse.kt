/*
 * Decodes an express order status read from the "order_status" JSON key; absent keys give an empty
 * status and no assignment.
 */
package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExpressStatusResponse(
    @SerialName("order_status") val orderStatus: String = "",
    val assignment: ExpressAssignmentDto? = null,
)
