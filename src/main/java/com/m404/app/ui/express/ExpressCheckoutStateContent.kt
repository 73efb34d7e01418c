/*
 * Renders the express checkout screen for whichever UiState the view model currently holds, and
 * sends user actions back to that view model. Loading shows a skeleton, Error shows an error view
 * whose retry calls load(), and Submitting shows a spinner with a caption. Content builds a
 * scrolling form from the state: a pickup or delivery section, a payment section, an optional
 * wallet section, notes, a summary, and a submit button. All displayed values are read from
 * currentState, while edits and taps go to viewModel callbacks.
 */
package com.m404.app.ui.express

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

import java.text.NumberFormat

@Composable
internal fun AnimatedContentScope.ExpressCheckoutStateContent(
    currentState: ExpressCheckoutViewModel.UiState,
    viewModel: ExpressCheckoutViewModel,
    formatter: NumberFormat,
) {
    when (currentState) {
        is ExpressCheckoutViewModel.UiState.Loading -> {
            SkeletonDetailScreen()
        }

        is ExpressCheckoutViewModel.UiState.Error -> {
            // The retry callback calls viewModel.load() again. Showing the result of that call
            // depends on the caller passing in the new state.
            ApiErrorView(currentState.message, { viewModel.load() })
        }

        is ExpressCheckoutViewModel.UiState.Submitting -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.express_creating_order))
                }
            }
        }

        is ExpressCheckoutViewModel.UiState.Content -> {
            // Only the exact value "pickup" counts as pickup. Any other value, including an empty
            // string, takes the delivery branch. The flag also selects the button color and is
            // passed to the payment section and the button content.
            val isPickup = currentState.expressType == "pickup"
            // verticalScroll comes before padding, so the 16dp padding scrolls with the content
            // instead of staying fixed at the edges.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                if (isPickup) {
                    SectionCard(stringResource(R.string.pickup_title)) {
                        PickupSectionBody(currentState)
                    }
                } else {
                    SectionCard(stringResource(R.string.express_delivery)) {
                        ExpressCheckoutLocationSection(currentState, viewModel)
                    }
                }
                Spacer(Modifier.height(16.dp))
                SectionCard(stringResource(R.string.express_payment)) {
                    ExpressCheckoutPaymentSection(currentState, viewModel, isPickup)
                }
                // The wallet section is only shown for crypto payments with a positive balance in the selected currency.
                if (currentState.selectedPaymentMethod == "crypto") {
                    // If the selected currency has no entry in walletBalances, the lookup returns
                    // null. A balance whose available amount is 0.0 or negative also fails the
                    // check below, so the wallet section is hidden in both cases.
                    val balance = currentState.walletBalances[currentState.selectedCurrency]
                    if (balance != null && balance.available > 0.0) {
                        Spacer(Modifier.height(16.dp))
                        SectionCard(stringResource(R.string.checkout_wallet)) {
                            WalletSectionBody(currentState, viewModel, balance)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                // The field is controlled by state. Each keystroke is passed to updateNotes, and
                // the text only changes once a new state with the updated notes is passed back in.
                OutlinedTextField(
                    value = currentState.notes,
                    onValueChange = { viewModel.updateNotes(it) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.checkout_notes)) },
                    maxLines = 2,
                )
                Spacer(Modifier.height(16.dp))
                SectionCard(stringResource(R.string.express_summary)) {
                    SummarySectionBody(formatter, currentState, viewModel)
                }
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = { viewModel.submit() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = currentState.selectedPaymentMethod.isNotEmpty(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(if (isPickup) 0xFF10B981 else 0xFFF59E0B),
                    ),
                ) {
                    // The button label comes from ExpressCheckoutButtonContent, built from the
                    // current state and the pickup flag.
                    ExpressCheckoutButtonContent(currentState, isPickup).Content(this)
                }
            }
        }

        else -> {}
    }
}
