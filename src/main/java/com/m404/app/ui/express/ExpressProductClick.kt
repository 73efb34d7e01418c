package com.m404.app.ui.express

import com.m404.shared.model.ExpressProductDto

internal class ExpressProductClick(
    private val product: ExpressProductDto,
    private val onProductClick: (String) -> Unit
) {

    fun invoke() {
        val window = product.express
        // Unlike the cart clicks, a missing zone does not stop navigation to the product.
        val zoneId = window.zoneId ?: ""
        val surcharge = window.surcharge
        val supportsPickup = window.supportsPickup
        // Express details are passed on to the product route as query parameters
        onProductClick("${product.slug}?expressZoneId=$zoneId&expressSurcharge=$surcharge&supportsPickup=$supportsPickup")
    }
}
