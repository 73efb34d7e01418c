/*
 * Lists each notification type that can be configured, with its string key, its label and
 * description resources, and the section it belongs to. Entries of the same section are declared
 * next to each other. Iterating the values in declaration order therefore visits the GENERAL
 * types, then BUYER, then VENDOR, then ADMIN.
 */
package com.m404.app.data.model

import com.m404.app.R

/**
 * Each entry has its own lowercase snake-case key. The section field links a type to a
 * NotificationSection, which carries only the section's own label.
 */
enum class NotificationTypeConfig(
    val key: String,
    @androidx.annotation.StringRes val labelResId: Int,
    @androidx.annotation.StringRes val descResId: Int,
    val section: NotificationSection
) {
    /**
     * The first two entries belong to GENERAL rather than to a role-specific section.
     */
    NEW_MESSAGE(
        key = "new_message",
        labelResId = R.string.notif_type_new_message,
        descResId = R.string.notif_type_new_message_desc,
        section = NotificationSection.GENERAL
    ),
    DISPUTE_UPDATE(
        key = "dispute_update",
        labelResId = R.string.notif_type_dispute_update,
        descResId = R.string.notif_type_dispute_update_desc,
        section = NotificationSection.GENERAL
    ),
    // Buyer section
    ORDER_STATUS(
        key = "order_status",
        labelResId = R.string.notif_type_order_status,
        descResId = R.string.notif_type_order_status_desc,
        section = NotificationSection.BUYER
    ),
    ESCROW_RELEASED(
        key = "escrow_released",
        labelResId = R.string.notif_type_escrow_released,
        descResId = R.string.notif_type_escrow_released_desc,
        section = NotificationSection.BUYER
    ),
    WALLET_CREDIT(
        key = "wallet_credit",
        labelResId = R.string.notif_type_wallet_credit,
        descResId = R.string.notif_type_wallet_credit_desc,
        section = NotificationSection.BUYER
    ),
    /**
     * Bounced and failed digital deliveries are separate types, each with its own key, label and
     * description.
     */
    DIGITAL_DELIVERY_BOUNCED(
        key = "digital_delivery_bounced",
        labelResId = R.string.notif_type_digital_bounced,
        descResId = R.string.notif_type_digital_bounced_desc,
        section = NotificationSection.BUYER
    ),
    DIGITAL_DELIVERY_FAILED(
        key = "digital_delivery_failed",
        labelResId = R.string.notif_type_digital_failed,
        descResId = R.string.notif_type_digital_failed_desc,
        section = NotificationSection.BUYER
    ),
    // Vendor section
    REVIEW(
        key = "review",
        labelResId = R.string.notif_type_review,
        descResId = R.string.notif_type_review_desc,
        section = NotificationSection.VENDOR
    ),
    // Admin section
    ORDER_ANOMALY(
        key = "order_anomaly",
        labelResId = R.string.notif_type_order_anomaly,
        descResId = R.string.notif_type_order_anomaly_desc,
        section = NotificationSection.ADMIN
    )
}
