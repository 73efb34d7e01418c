package com.m404.app.ui.grossiste

import androidx.compose.runtime.Composer
import com.m404.shared.model.VendorOrderItemDto
import java.text.NumberFormat

/**
 * Holds one order item's values and callbacks so the item row can be drawn later as a composable.
 * Every field is passed on unchanged.
 */
internal class GrossisteOrderDetailRowContent(
    private val dto: VendorOrderItemDto,
    private val isProcessing: Boolean,
    private val canSubmit: Boolean,
    private val status: String,
    private val carrier: String,
    private val trackingNumber: String,
    private val isShipped: Boolean,
    private val currencyFormat: NumberFormat,
    private val onMarkItemProcessing: () -> Unit,
    private val onShowTracking: () -> Unit,
    private val onHideTracking: () -> Unit,
    private val onItemSelected: (Int) -> Unit,
    private val onCarrierChange: (String) -> Unit,
    private val onTrackingNumberChange: (String) -> Unit,
    private val onSubmitTracking: () -> Unit,
    private val index: Int,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    // Hands the captured item state and callbacks on to the order item row.
    override operator fun invoke(composer: Composer, changed: Int) {
        // Arguments follow the row function's parameter order, with composer and changed last,
        // after index and flags.
        grossisteOrderItemRowContent(
            dto,
            isProcessing,
            canSubmit,
            status,
            carrier,
            trackingNumber,
            isShipped,
            currencyFormat,
            onMarkItemProcessing,
            onShowTracking,
            onHideTracking,
            onItemSelected,
            onCarrierChange,
            onTrackingNumberChange,
            onSubmitTracking,
            index,
            flags,
            composer,
            changed,
        )
    }
}
