/*
 * Shows the EUR promo banner for one payment method as a lazy list item, with eligibility taken
 * from the vendor response.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.PaymentMethodDto
import com.m404.shared.model.VendorPaymentMethodsResponse

internal class PaymentMethodsEurItem(
    private val dto: PaymentMethodDto,
    private val data: VendorPaymentMethodsResponse,
    private val onNavigate: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A null shop or a null flag counts as not eligible, because only an exact true passes the
        // comparison.
        val eurEligible = data.shop?.eurEligible == true
        EurPromoBanner(
            method = dto,
            eurEligible = eurEligible,
            onClick = {
                onNavigate("/help/create?subject=Demande%20d'activation%20paiements%20EUR")
            },
        )
    }
}
