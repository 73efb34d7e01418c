/*
 * Holds the order status strings as constants, maps each to a French display label, and sorts them
 * into pending, active and final groups; any status outside these constants passes through
 * getDisplayName unchanged.
 */
package com.m404.shared.model

object OrderStatus {
    const val PENDING_PAYMENT = "pending_payment"
    const val PAID = "paid"
    const val PROCESSING = "processing"
    const val PARTIALLY_SHIPPED = "partially_shipped"
    const val SHIPPED = "shipped"
    const val DELIVERED = "delivered"
    const val COMPLETED = "completed"
    const val DISPUTED = "disputed"
    const val REFUNDED = "refunded"
    const val CANCELLED = "cancelled"

    /**
     * An unrecognized status is returned as is, so an unexpected value still shows as text instead
     * of failing.
     */
    fun getDisplayName(status: String): String {
        return when (status) {
            PENDING_PAYMENT -> "En attente de paiement"
            PAID -> "Payee"
            PROCESSING -> "En traitement"
            PARTIALLY_SHIPPED -> "Partiellement expediee"
            SHIPPED -> "Expediee"
            DELIVERED -> "Livree"
            COMPLETED -> "Terminee"
            DISPUTED -> "En litige"
            REFUNDED -> "Remboursee"
            CANCELLED -> "Annulee"
            else -> status
        }
    }

    fun isPending(status: String): Boolean = status == PENDING_PAYMENT

    fun isActive(status: String): Boolean = status in listOf(PAID, PROCESSING, PARTIALLY_SHIPPED, SHIPPED)

    /**
     * DISPUTED falls in none of isPending, isActive or isFinal, so callers see it as none of
     * these.
     */
    fun isFinal(status: String): Boolean = status in listOf(DELIVERED, COMPLETED, REFUNDED, CANCELLED)
}
