/*
 * Turns a click on an express product into an add-to-cart call on the view model with the delivery
 * express type.
 */
package com.m404.app.ui.express

import com.m404.shared.model.ExpressProductDto

internal class ExpressDeliveryClick(
    private val product: ExpressProductDto,
    private val viewModel: ExpressProductsViewModel
) {

    fun invoke() {
        // If the product has no express zone id, nothing is added.
        val zoneId = product.express.zoneId ?: return
        viewModel.addToCart(
            productId = product.id,
            zoneId = zoneId,
            expressType = "delivery"
        )
    }
}
