/*
 * Supplies the row content of the checkout confirm button. While the order is being submitted it
 * shows a small spinner; otherwise it shows a label chosen by asking the view model whether the
 * wallet covers the whole order.
 */
package com.m404.app.ui.checkout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

internal class CheckoutButtonContent(
    private val state: CheckoutViewModel.UiState.Content,
    private val viewModel: CheckoutViewModel
) : @Composable (RowScope) -> Unit {
    @Composable
    public override fun invoke(rowScope: RowScope) {
        if (state.isSubmitting) {
            // While submitting, the label is replaced by a 24 dp spinner tinted onPrimary.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // When isFullyPaidByWallet returns true the label is checkout_confirm_and_pay,
            // otherwise checkout_confirm_order; the check runs again on each recomposition.
            val string = stringResource(
                if (viewModel.isFullyPaidByWallet(state)) R.string.checkout_confirm_and_pay else R.string.checkout_confirm_order
            )
            Text(
                text = string,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
