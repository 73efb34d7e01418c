/*
 * Draws the call-to-action text for one payment method in a row, in semibold weight.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.m404.app.R
import com.m404.shared.model.PaymentMethodDto

internal class EurPromoBannerLabel(
    private val method: PaymentMethodDto,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Uses the method's own cta label, and falls back to the localized default string when cta
        // is null or its label is null.
        Text(
            method.cta?.label ?: stringResource(R.string.vendor_payment_methods_eur_cta),
            fontWeight = FontWeight.SemiBold,
        )
    }
}
