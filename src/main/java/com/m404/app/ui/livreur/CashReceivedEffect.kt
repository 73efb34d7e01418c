/*
 * Reports cash received for a delivery through the view model. On success it shows a long toast
 * only when the response flags a discrepancy; a failed result shows nothing.
 */
package com.m404.app.ui.livreur

import android.content.Context
import android.widget.Toast
import com.m404.app.R

internal class CashReceivedEffect(val viewModel: LivreurDeliveryDetailViewModel, val deliveryId: String,
    val amount: Double, val context: Context
) { suspend fun execute() {
    val result = viewModel.cashReceived(deliveryId, amount)
    if (result.isSuccess)
    {
        val response = result.getOrThrow().discrepancy
        if (response)
            Toast.makeText(context,
                context.getString(R.string.livreur_amount_discrepancy), Toast.LENGTH_LONG).show()
    }
} }
