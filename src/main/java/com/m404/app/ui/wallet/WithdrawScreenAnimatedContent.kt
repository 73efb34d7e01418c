/*
 * Draws the body of the withdraw screen for whichever UiState it is given: a skeleton while
 * loading, an error view whose retry reloads the current currency, or the content. For content, a
 * card asking for two-factor authentication stands in for the form when it is off. Otherwise a
 * scrollable form shows the amount with a Max button and a fee estimate, then the address with a
 * QR trailing icon, the TOTP code, a hint, an irreversibility warning, submit feedback and the
 * submit button. The form only reads currentState and reports each edit or tap to viewModel; apart
 * from the scroll position it keeps no state of its own.
 */
package com.m404.app.ui.wallet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

/**
 * Holds the screen-level inputs so that invoke takes only the scope and the state, a signature
 * that matches the content lambda of Compose's AnimatedContent. padding is the outer inset,
 * currency is what a retry reloads, and onScanQr is handed unchanged to the address field's
 * trailing icon.
 */
internal class WithdrawScreenAnimatedContent(
    private val padding: PaddingValues,
    private val viewModel: WithdrawViewModel,
    private val currency: String,
    private val onScanQr: () -> Unit
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope, currentState: WithdrawViewModel.UiState) {
        if (currentState is WithdrawViewModel.UiState.Loading) {
            // The skeleton is drawn without the outer padding, unlike the error and content
            // branches.
            SkeletonDetailScreen()
        } else if (currentState is WithdrawViewModel.UiState.Error) {
            Box(modifier = Modifier.padding(
                        paddingValues = padding
                    )) {
                // The retry lambda is remembered with viewModel and currency as keys, so it is
                // rebuilt whenever either changes and always reloads the currency this instance
                // currently holds.
                ApiErrorView(message = currentState.message, onRetry = androidx.compose.runtime.remember<() -> Unit>(viewModel, currency){
                    {
                        viewModel.load(currency)
                    }
                })
            }
        } else if (currentState is WithdrawViewModel.UiState.Content) {
            val info = currentState.info
            // Withdrawals are only offered once two-factor authentication is enabled
            if (!info.has2fa) {
                // With 2FA off, only this notice is shown and the form is not composed at all, so
                // the user can reach no input field and no submit button.
                Box(modifier = Modifier.fillMaxSize()
                            .padding(
                                paddingValues = padding
                            ), contentAlignment = Alignment.Center) {
                    Card(modifier = Modifier.fillMaxWidth()
                                .padding(
                                    all = 24.dp
                                ), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF59E0B).copy(alpha = 0.1f))) {
                        Column(modifier = Modifier.padding(
                                    all = 20.dp
                                ), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(
                                    space = 12.dp
                                )) {
                            // The icon is decorative, with a null contentDescription, and the two
                            // texts below carry the message.
                            Icon(imageVector = Icons.Default.Shield, contentDescription = null, tint = Color(red = 239, green = 68, blue = 68))
                            Text(text = stringResource(id = R.string.wallet_2fa_required), color = MaterialTheme.colorScheme.error)
                            Text(text = stringResource(id = R.string.wallet_2fa_required_message), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center)
                        }
                    }
                }
            } else {
                // Modifier order matters here. The outer padding comes before verticalScroll, so
                // the inset stays fixed while the content scrolls. The 16dp padding comes after it
                // and scrolls with the content. rememberScrollState keeps the position across
                // recompositions.
                Column(modifier = Modifier.fillMaxSize()
                            .padding(
                                paddingValues = padding
                            )
                            .verticalScroll(state = androidx.compose.foundation.rememberScrollState())
                            .padding(
                                all = 16.dp
                            ), verticalArrangement = Arrangement.spacedBy(
                                space = 16.dp
                            )) {
                    // The info card is tinted with the currency's own colour at 10% alpha.
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = com.m404.app.ui.wallet.currencyColor(info.currency).copy(alpha = 0.1f))) {
                        com.m404.app.ui.wallet.WithdrawInfoContent(info = info)
                    }
                    Column {
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // The field shows currentState.amount and keeps no text of its own.
                            // Each keystroke goes to onAmountChanged, so the text on screen is
                            // whatever the next state carries. The 1f weight gives the field all
                            // the row width the Max button leaves.
                            OutlinedTextField(value = currentState.amount, onValueChange = androidx.compose.runtime.remember<Function1<String, Unit>>(viewModel){
                                        { it: String ->
                                            viewModel.onAmountChanged(it)
                                        }
                                    }, modifier = Modifier.weight(weight = 1f), label = {
                                        AmountLabel(info = info)
                                    }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                            Spacer(modifier = Modifier.width(
                                        width = 8.dp
                                    ))
                            // Max only asks the view model for the amount. The field changes when
                            // a new state supplies one.
                            OutlinedButton(onClick = androidx.compose.runtime.remember<() -> Unit>(viewModel){
                                        {
                                            viewModel.onMaxAmount()
                                        }
                                    }, shape = RoundedCornerShape(8.dp)) {
                                Text(text = stringResource(id = R.string.wallet_max))
                            }
                        }
                        // While an estimate is running, a spinner line takes the place of the fee
                        // lines. When no estimate is running and estimatedFee is null, nothing is
                        // drawn below the amount.
                        if (currentState.isEstimating) {
                            Row(modifier = Modifier.padding(
                                        top = 4.dp
                                    ), verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(
                                            size = 12.dp
                                        ), strokeWidth = 1.5.dp)
                                Spacer(modifier = Modifier.width(
                                            width = 6.dp
                                        ))
                                Text(text = stringResource(id = R.string.wallet_estimating_fees), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                        } else if (currentState.estimatedFee != null) {
                            Column(modifier = Modifier.padding(
                                        top = 4.dp
                                    )) {
                                Text(text = stringResource(id = R.string.wallet_estimated_fee_value, WalletFormatter.formatCrypto(amount = currentState.estimatedFee), info.currency), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                // The net line depends on the fee line: with a fee but a null net,
                                // only the fee line appears; with a net but a null fee, neither
                                // appears.
                                if (currentState.estimatedNet != null) {
                                    Text(text = stringResource(id = R.string.wallet_net_amount_value, WalletFormatter.formatCrypto(amount = currentState.estimatedNet), info.currency), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                    // The address field works like the amount field: it shows state and sends
                    // edits to onAddressChanged. The QR action lives in the trailing icon.
                    OutlinedTextField(value = currentState.address, onValueChange = androidx.compose.runtime.remember<Function1<String, Unit>>(viewModel){
                                { it: String ->
                                    viewModel.onAddressChanged(it)
                                }
                            }, modifier = Modifier.fillMaxWidth(), label = {
                                Text(text = stringResource(id = R.string.wallet_withdraw_address))
                            }, trailingIcon = {
                                AddressPlaceholder(onScanQr = onScanQr)
                            }, singleLine = true)
                    // KeyboardType.Number only picks the on-screen keyboard and does not filter
                    // what is typed, so the length check below decides readiness.
                    OutlinedTextField(value = currentState.totpCode, onValueChange = androidx.compose.runtime.remember<Function1<String, Unit>>(viewModel){
                                { it: String ->
                                    viewModel.onTotpCodeChanged(it)
                                }
                            }, modifier = Modifier.fillMaxWidth(), label = {
                                Text(text = stringResource(id = R.string.wallet_withdraw_2fa))
                            }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))) {
                        // TotpHint receives the same info as the rest of the form.
                        com.m404.app.ui.wallet.TotpHint(info = info)
                    }
                    // The irreversibility notice sits on a red-tinted card, with the icon and text
                    // drawn in amber.
                    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFEF4444).copy(alpha = 0.1f))) {
                        Row(modifier = Modifier.padding(
                                    all = 12.dp
                                ), verticalAlignment = Alignment.Top) {
                            Icon(imageVector = Icons.Default.Warning, contentDescription = null, modifier = Modifier.size(
                                        size = 16.dp
                                    ), tint = Color(red = 245, green = 158, blue = 11))
                            Spacer(modifier = Modifier.width(
                                        width = 6.dp
                                    ))
                            Text(text = stringResource(id = com.m404.app.R.string.wallet_withdraw_irreversible), color = Color(red = 245, green = 158, blue = 11), fontSize = 12.sp)
                        }
                    }
                    // submitError is shown as the raw string from the state, with no resource
                    // lookup.
                    if (currentState.submitError != null) {
                        Text(text = currentState.submitError, color = MaterialTheme.colorScheme.error, fontSize = 14.sp)
                    }
                    // Success and error are checked separately, so both appear together if the
                    // state holds both.
                    if (currentState.submitSuccess != null) {
                        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF10B981).copy(alpha = 0.1f))) {
                            com.m404.app.ui.wallet.WithdrawScreenSubmitSuccessContent(targetState = currentState)
                        }
                    }
                    // canSubmit counts characters only and never checks their content. For
                    // example, amount "0.5", a non-blank address and TOTP "12345" give false
                    // because the length is 5, while "123456" gives true. isSubmitting disables
                    // the button while a submission is in flight, which blocks a second tap.
                    val canSubmit = !currentState.isSubmitting && currentState.amount.isNotBlank() && currentState.address.isNotBlank() && currentState.totpCode.length == 6
                    // The click lambda is remembered per viewModel, so recompositions caused by
                    // typing do not create a new one.
                    Button(onClick = androidx.compose.runtime.remember<() -> Unit>(viewModel){
                                {
                                    viewModel.submit()
                                }
                            }, modifier = Modifier.fillMaxWidth()
                                .height(
                                    height = 50.dp
                                ), enabled = canSubmit, shape = RoundedCornerShape(8.dp)) {
                        // The button label comes from the whole state, so it can reflect
                        // isSubmitting while the button is disabled.
                        com.m404.app.ui.wallet.WithdrawScreenSubmitButtonContent(targetState = currentState)
                    }
                }
            }
        }
    }
}
