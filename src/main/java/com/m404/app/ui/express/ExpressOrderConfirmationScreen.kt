/*
 * Shows live tracking for one express order. On entry it asks the view model to start polling for
 * the given order id and collects its state flow. It cross-fades between a skeleton placeholder
 * while loading and a tracking view. The tracking view turns the assignment's status string into
 * three status rows. It offers a delivery confirmation button while the driver is at the door, and
 * a completion card with a link to the order details once the order or assignment reads
 * "completed". StatusStep draws each row, colouring it from its completed and active flags.
 */
package com.m404.app.ui.express

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.SkeletonDetailScreen

/**
 * Entry point for the tracking screen. orderId is the only input; it drives polling and
 * confirmation and is handed back through onOrderDetails. The default view model comes from the
 * composition's ViewModelStoreOwner, so a caller may pass its own instance instead.
 */
@Composable
fun ExpressOrderConfirmationScreen(
    orderId: String,
    onBack: () -> Unit,
    onOrderDetails: (String) -> Unit,
    viewModel: ExpressOrderConfirmationViewModel = viewModel(),
) {
    // Keyed on orderId, so startPolling runs when the screen first enters composition and again
    // whenever a different orderId arrives. The previous effect coroutine is cancelled at that
    // point, and also when the screen leaves composition.
    LaunchedEffect(orderId) { viewModel.startPolling(orderId) }

    // Each emission of the view model's state flow recomposes the screen with the new UiState.
    val state by viewModel.state.collectAsState()

    // In the AnimatedContent below, contentKey is the state's class, so the fade only plays when
    // switching between Loading and Tracking. Successive Tracking values, such as a new assignment
    // status or a change to isConfirming, recompose in place without a transition. The Scaffold's
    // inner padding is applied so content stays below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Suivi de commande") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Retour")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            transitionSpec = { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) },
            label = "screenState",
            contentKey = { it::class },
        ) { currentState ->
            when (currentState) {
                is ExpressOrderConfirmationViewModel.UiState.Loading -> {
                    // Placeholder shown until the view model emits its first Tracking state.
                    SkeletonDetailScreen()
                }
                is ExpressOrderConfirmationViewModel.UiState.Tracking -> {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Spacer(Modifier.height(24.dp))

                        // Only the first 8 characters of the id are shown. A shorter id is shown
                        // whole, and the trailing dots are appended either way.
                        Text(
                            "Commande #${orderId.take(8)}...",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )

                        Spacer(Modifier.height(24.dp))

                        // assignment may be null before a driver is assigned. Every check below
                        // reads it through ?., so a null assignment falls into the else branches
                        // and fails each status-list test.
                        val assignment = currentState.assignment
                        // The order's own status string is only consulted for the completion card
                        // below.
                        val status = currentState.orderStatus

                        // Status steps
                        StatusStep(
                            icon = Icons.Default.CheckCircle,
                            title = stringResource(R.string.express_status_order_confirmed),
                            subtitle = stringResource(R.string.express_status_order_created),
                            isActive = true,
                            isCompleted = true,
                        )

                        // The driver row becomes active as soon as any assignment exists and is
                        // completed from "en_route" onward. Example: with status "assigned" the
                        // icon is amber and the step is not completed. With "arrived" it is green.
                        // With no assignment it is grey and shows the searching-driver text. An
                        // assignment whose status matches none of the listed strings still makes
                        // the row active, but its subtitle falls back to searching-driver.
                        StatusStep(
                            icon = Icons.Default.DeliveryDining,
                            title = if (assignment?.livreurName != null) {
                                "Livreur: ${assignment.livreurName}"
                            } else {
                                "En attente d'un livreur"
                            },
                            subtitle = when (assignment?.status) {
                                "assigned" -> stringResource(R.string.express_status_assigned)
                                "en_route" -> stringResource(R.string.express_status_en_route)
                                "arrived" -> stringResource(R.string.express_status_arrived)
                                "cash_received" -> stringResource(R.string.express_status_cash_received)
                                "completed" -> stringResource(R.string.express_status_delivery_complete)
                                else -> stringResource(R.string.express_status_searching_driver)
                            },
                            isActive = assignment != null,
                            isCompleted = assignment?.status in listOf("en_route", "arrived", "cash_received", "completed"),
                        )

                        // The delivery row trails the driver row by one stage. It is active from
                        // "arrived" and completed from "cash_received". Example: "en_route" leaves
                        // it grey with the awaiting-delivery subtitle, while "arrived" makes it
                        // amber with the at-door text.
                        StatusStep(
                            icon = Icons.Default.LocationOn,
                            title = stringResource(R.string.express_delivery),
                            subtitle = when (assignment?.status) {
                                "arrived" -> stringResource(R.string.express_status_at_door)
                                "cash_received" -> stringResource(R.string.express_status_payment_done)
                                "completed" -> stringResource(R.string.express_status_delivery_complete)
                                else -> stringResource(R.string.express_status_awaiting_delivery)
                            },
                            isActive = assignment?.status in listOf("arrived", "cash_received", "completed"),
                            isCompleted = assignment?.status in listOf("cash_received", "completed"),
                        )

                        Spacer(Modifier.height(32.dp))

                        // Confirm delivery button (shown once the driver has arrived or received the payment)
                        if (assignment?.status == "cash_received" || assignment?.status == "arrived") {
                            // Visible only while the assignment is "arrived" or "cash_received",
                            // so it disappears once the status moves to "completed". It is
                            // disabled while isConfirming is true, so repeated taps cannot call
                            // confirmDelivery again before the view model clears that flag.
                            Button(
                                onClick = { viewModel.confirmDelivery(orderId) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(52.dp),
                                enabled = !currentState.isConfirming,
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFF22C55E),
                                ),
                            ) {
                                // While a confirmation is in flight the label is swapped for a
                                // small white spinner. The button keeps its 52dp height, so the
                                // layout does not jump.
                                if (currentState.isConfirming) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Icon(
                                        Icons.Default.CheckCircle,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = Color.White,
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        stringResource(R.string.express_confirm_delivery),
                                        color = Color.White,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                            }
                        }

                        // Completion card and link to the order details
                        if (status == "completed" || assignment?.status == "completed") {
                            // Shown if either the order status or the assignment status is
                            // "completed", so it can appear even with a null assignment. With
                            // assignment "cash_received" and order "completed", both the confirm
                            // button above and this card are visible together.
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = Color(0xFFDCFCE7),
                                ),
                                border = BorderStroke(
                                    0.5.dp,
                                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
                                ),
                            ) {
                                Column(
                                    modifier = Modifier.padding(16.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Text(
                                        text = "Commande livrée !",
                                        fontWeight = FontWeight.Bold,
                                        fontSize = 18.sp,
                                    )
                                    Text(
                                        text = "Merci pour votre confiance",
                                        fontSize = 14.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            // Hands the full, untruncated orderId to the caller's navigation
                            // callback.
                            Button(
                                onClick = { onOrderDetails(orderId) },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text("Voir les détails de la commande")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one timeline row: an icon on the left, then a title over a subtitle. Both flags only
 * change colours and weights, never the text, which callers compute themselves.
 */
@Composable
private fun StatusStep(
    icon: ImageVector,
    title: String,
    subtitle: String,
    isActive: Boolean,
    isCompleted: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = when {
                // Completion is checked first, so a completed row is green even if it is also
                // active. For example, the driver row at "en_route" has both flags true and shows
                // green, not amber.
                isCompleted -> Color(0xFF22C55E)
                // Amber marks a step in progress; rows with neither flag fall through to a faded
                // onSurfaceVariant tint.
                isActive -> Color(0xFFF59E0B)
                else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
            },
        )
        Spacer(Modifier.width(12.dp))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title weight and colour follow isActive only, not isCompleted. A row passed
            // isCompleted true with isActive false would get a green icon beside a muted,
            // normal-weight title.
            Text(
                title,
                fontSize = 14.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
                color = if (isActive) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            )
            // The subtitle keeps the same size and colour in every state; only its text changes
            // between stages.
            Text(
                subtitle,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
