/*
 * Renders the payment details of one catalog payment order as a card body. Content must be called
 * inside a ColumnScope. It always shows a header, a currency row and a total row. It adds crypto
 * amount, payment address and expiry sections only when the matching order field is non-null, and
 * reads every value from the order on each recomposition.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.R
import com.m404.shared.model.CatalogPaymentOrderDto

internal class PaymentOrderCardContent(
        private val order: CatalogPaymentOrderDto
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                    text = stringResource(R.string.vendor_catalog_payment_details),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

            PaymentInfoRow(
                    stringResource(R.string.vendor_catalog_payment_currency),
                    order.currency,
            )
            // The total is formatted to two decimals using the default locale, so 12.5 shows as
            // 12.50 EUR, or as 12,50 EUR under a comma-decimal locale.
            PaymentInfoRow(
                    stringResource(R.string.vendor_catalog_payment_total_eur),
                    "%.2f EUR".format(order.total),
            )
            // This row is left out when the amount is null; otherwise the amount is shown as-is,
            // without rounding, followed by the order's currency code.
            order.cryptoAmount?.let {
                PaymentInfoRow(
                        stringResource(R.string.vendor_catalog_payment_crypto_amount),
                        "$it ${order.currency}",
                )
            }

            // The spacer, label and card all appear only when an address exists; the rounded
            // surface-variant card sets the address apart from the rows above.
            order.paymentAddress?.let { address ->
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                        text = stringResource(R.string.vendor_catalog_payment_address),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Card(
                        shape = RoundedCornerShape(8.dp),
                        colors =
                                CardDefaults.cardColors(
                                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                                ),
                ) { PaymentAddressText(address) }
            }

            // The expiry value goes unchanged into the localized string in the error color; when
            // it is null, neither the spacer nor the text is emitted.
            order.expiresAt?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                        text = stringResource(R.string.vendor_catalog_payment_expires, it),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
