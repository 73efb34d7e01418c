/*
 * Packs one order item's data, its tracking form inputs and the matching actions into a function
 * object that can be passed as composable content. Each call forwards every field unchanged to
 * grossisteOrderItemRowContent, so the row shows exactly the values captured when this object was
 * built. New input or a changed status therefore needs a fresh instance.
 */
package com.m404.app.ui.grossiste

import androidx.compose.runtime.Composable
import com.m404.shared.model.VendorOrderItemDto
import java.text.NumberFormat

/**
 * The callbacks take no item index, so the caller must bind each one to its item before building
 * this object. For example, it might wrap OrderDetailMarkItemProcessing with the row's index.
 */
internal class GrossisteOrderDetailRowContent(
    private val dto: VendorOrderItemDto,
    private val isProcessing: Boolean,
    private val canSubmit: Boolean,
    private val status: String,
    private val carrier: String,
    private val trackingNumber: String,
    private val showsTrackingForm: Boolean,
    private val currencyFormat: NumberFormat,
    private val onMarkItemProcessing: () -> Unit,
    private val onShowTracking: () -> Unit,
    private val onHideTracking: () -> Unit,
    private val password: String,
    private val onCarrierChange: (String) -> Unit,
    private val onTrackingNumberChange: (String) -> Unit,
    private val onPasswordChange: (String) -> Unit,
    private val onSubmitTracking: () -> Unit,
) : @Composable () -> Unit {
    // Hands the captured item state and callbacks on to the order item row.
    @Composable
    override operator fun invoke() {
        // Arguments follow the row function's parameter order.
        grossisteOrderItemRowContent(
            dto,
            isProcessing,
            canSubmit,
            status,
            carrier,
            trackingNumber,
            showsTrackingForm,
            currencyFormat,
            onMarkItemProcessing,
            onShowTracking,
            onHideTracking,
            password,
            onCarrierChange,
            onTrackingNumberChange,
            onPasswordChange,
            onSubmitTracking,
        )
    }
}
