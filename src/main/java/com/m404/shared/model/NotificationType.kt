/*
 * Models a closed set of notification kinds, each carrying its wire string, and turns incoming
 * strings back into them through the companion's fromString.
 */
package com.m404.shared.model

sealed class NotificationType(val value: String) {
    data object OrderStatus : NotificationType("order_status")
    data object NewMessage : NotificationType("new_message")
    data object DisputeUpdate : NotificationType("dispute_update")
    data object OrderAnomaly : NotificationType("order_anomaly")
    data object EscrowReleased : NotificationType("escrow_released")
    data object DigitalDeliveryFailed : NotificationType("digital_delivery_failed")
    data object DigitalDeliveryBounced : NotificationType("digital_delivery_bounced")
    data object System : NotificationType("system")

    companion object {
        // Unknown types fall back to System
        fun fromString(type: String): NotificationType {
            // Matching is exact and case-sensitive against literals copied from each object's
            // value, so "order_status" yields OrderStatus while "Order_Status" or an empty string
            // yields System. A new subclass needs its own branch here.
            return when (type) {
                "order_status" -> OrderStatus
                "new_message" -> NewMessage
                "dispute_update" -> DisputeUpdate
                "order_anomaly" -> OrderAnomaly
                "escrow_released" -> EscrowReleased
                "digital_delivery_failed" -> DigitalDeliveryFailed
                "digital_delivery_bounced" -> DigitalDeliveryBounced
                else -> System
            }
        }
    }
}
