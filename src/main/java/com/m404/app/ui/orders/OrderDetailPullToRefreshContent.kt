/*
 * Renders the order detail body by reading the current UiState from stateDelegate and cross-fading
 * between a loading skeleton, an error view with retry, and the order content. invoke reads the
 * state on each recomposition and hands it to AnimatedContent. In the Content branch the order id
 * is bound into remembered wrappers around the navigation callbacks, so OrderDetailContent hands
 * back at most a shop id.
 */
package com.m404.app.ui.orders

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

/**
 * Pull-to-refresh body of [OrderDetailScreen]: cross-fades between the loading, error and content
 * states of [OrderDetailViewModel.UiState].
 */
internal class OrderDetailPullToRefreshContent(
    private val stateDelegate: State<OrderDetailViewModel.UiState>,
    private val viewModel: OrderDetailViewModel,
    private val onPayment: (String) -> Unit,
    private val orderId: String,
    private val onReview: ((String, String) -> Unit)?,
    private val onDispute: ((String, String) -> Unit)?,
    private val onPickupDetails: ((String) -> Unit)?,
    private val onExpressTracking: ((String) -> Unit)?,
) {
    /**
     * Reading stateDelegate.value here subscribes this composable to the state, so each new
     * UiState recomposes it. Fade-in takes 70 ms and fade-out 35 ms, running together. Because the
     * content key is the state's class, Content followed by Content with new data redraws in
     * place, while Loading to Content fades. Retry calls viewModel.refresh through a lambda
     * remembered per view model.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope): Unit =
        stateDelegate.value.let { state ->
            AnimatedContent(
                targetState = state,
                modifier = Modifier.fillMaxSize(),
                transitionSpec =
                    remember<AnimatedContentTransitionScope<OrderDetailViewModel.UiState>.() -> ContentTransform> {
                        { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) }
                    },
                label = "screenState",
                // Only animate when the state type changes, not on every content update.
                contentKey = remember<(OrderDetailViewModel.UiState) -> Any?> { { it::class } },
            ) { s ->
                when (s) {
                    is OrderDetailViewModel.UiState.Loading -> SkeletonDetailScreen()
                    is OrderDetailViewModel.UiState.Error -> ApiErrorView(
                        message = s.message,
                        onRetry = remember(viewModel) { { viewModel.refresh() } },
                    )
                    is OrderDetailViewModel.UiState.Content -> {
                        // The order's own actions (receipt, release, express) are the view model's,
                        // which OrderDetailContent calls itself.
                        // Binding orderId here means the content passes back only shop ids. A
                        // change to either key makes a new lambda.
                        val onPaymentPaid = remember(onPayment, orderId) { { onPayment(orderId) } }
                        // The review callback is nullable, and when it is null this wrapper still
                        // exists and does nothing. For shop id s1 it calls onReview(orderId, s1).
                        // The trailing Unit makes the lambda return Unit rather than the safe
                        // call's Unit?.
                        val onReviewAllShops =
                            remember(onReview, orderId) {
                                { shopId: String -> onReview?.invoke(orderId, shopId); Unit }
                            }
                        // Same shape as the review wrapper, forwarding orderId and the shop id to
                        // the dispute callback.
                        val onDisputeAllShops =
                            remember(onDispute, orderId) {
                                { shopId: String -> onDispute?.invoke(orderId, shopId); Unit }
                            }
                        // Pickup takes no shop id and only forwards orderId; a null callback makes
                        // the wrapper a no-op.
                        val onPickupDetailsAction =
                            remember(onPickupDetails, orderId) {
                                { onPickupDetails?.invoke(orderId); Unit }
                            }
                        // Keyed on the express callback and orderId, like the pickup wrapper
                        // above.
                        val onExpressTrackingAction =
                            remember(onExpressTracking, orderId) {
                                { onExpressTracking?.invoke(orderId); Unit }
                            }
                        // s is smart-cast to Content here, so OrderDetailContent receives the
                        // narrowed state alongside the view model.
                        OrderDetailContent(
                            state = s,
                            viewModel = viewModel,
                            onPayment = onPaymentPaid,
                            onReview = onReviewAllShops,
                            onDispute = onDisputeAllShops,
                            onPickup = onPickupDetailsAction,
                            onExpress = onExpressTrackingAction,
                        )
                    }
                }
            }
        }
}
