/*
 * Shows a review form for one order and shop, with every field held in the view model's UI state
 * rather than in the composable. On entry, and whenever orderId or shopId changes, it asks the
 * view model to load, then renders by state: a skeleton while loading, an error view whose action
 * goes back, or the form. Each edit to the stars, title, comment or anonymous flag goes through a
 * view model setter, and the form redraws from the state that comes back. When the state turns to
 * Success, a toast shows its message, then onReviewSubmitted runs, then onBack.
 */
package com.m404.app.ui.reviews

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.HelpAction
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonDetailScreen

@Composable
fun CreateReviewScreen(
    orderId: String,
    shopId: String,
    onBack: () -> Unit,
    onReviewSubmitted: () -> Unit = {},
    viewModel: CreateReviewViewModel = viewModel()
) {
    // Only the help sheet's visibility is kept locally; remember keeps it across recompositions
    // but not across a configuration change.
    var showHelp by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on both ids, so load runs once per distinct order and shop pair, not on every
    // recomposition.
    LaunchedEffect(orderId, shopId) {
        viewModel.load(orderId, shopId)
    }

    val state by viewModel.state.collectAsState()

    // The effect restarts each time the collected state changes; only a Success value acts, firing
    // the toast and the callbacks in a fixed order with onReviewSubmitted before onBack.
    LaunchedEffect(state) {
        if (state is CreateReviewViewModel.UiState.Success) {
            Toast.makeText(context, (state as CreateReviewViewModel.UiState.Success).message, Toast.LENGTH_SHORT).show()
            onReviewSubmitted()
            onBack()
        }
    }

    if (showHelp) {
        HelpBottomSheet(screenKey = "orders/review", onDismiss = { showHelp = false })
    }

    // Because AnimatedContent's contentKey is the state's class, moving from one Form value to
    // another, as on each keystroke, updates in place; only a change of state type, such as
    // Loading to Form, plays the fade.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) } },
                actions = { HelpAction(screenKey = "orders/review") { showHelp = true } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        AnimatedContent(
            targetState = state,
            modifier = Modifier.fillMaxSize().padding(padding),
            transitionSpec = {
                fadeIn(animationSpec = tween(70)) togetherWith
                    fadeOut(animationSpec = tween(35))
            },
            contentKey = { it::class },
            label = "screenState"
        ) { currentState ->
        when (currentState) {
            is CreateReviewViewModel.UiState.Loading -> SkeletonDetailScreen()
            is CreateReviewViewModel.UiState.Error -> ApiErrorView(currentState.message, onBack)
            is CreateReviewViewModel.UiState.Success -> { /* handled via toast + navigation */ }
            is CreateReviewViewModel.UiState.Form -> {
                // Success draws nothing here because the effect above shows the toast and
                // navigates away.
                val form = currentState
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // Shop info
                    form.check.shop?.let { shop ->
                        Text(shop.name, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // The gap under the shop name exists only when a shop is present, so a
                        // missing shop leaves no blank space.
                        Spacer(Modifier.height(4.dp))
                    }
                    // The order line is drawn only when the check carries an order.
                    form.check.order?.let { order ->
                        Text("Commande #${order.orderNumber}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }

                    Spacer(Modifier.height(24.dp))

                    // Rating
                    Text(stringResource(R.string.review_rating), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        for (i in 1..5) {
                            // Stars up to the current rating are filled; for example, with rating
                            // 3, stars 1 to 3 are filled and stars 4 and 5 are outlined, so a
                            // rating of 0 shows five outlines.
                            val icon = if (i <= form.rating) Icons.Filled.Star else Icons.Outlined.StarOutline
                            // Tapping star i sends i as the new rating, so tapping star 2 after
                            // star 4 lowers the rating to 2, and the tint follows the same i <=
                            // rating test as the icon.
                            Icon(
                                imageVector = icon,
                                contentDescription = "$i etoiles",
                                modifier = Modifier
                                    .size(40.dp)
                                    .clickable { viewModel.setRating(i) },
                                tint = Color(if (i <= form.rating) 0xFFF59E0B else 0xFFD1D5DB)
                            )
                            // A spacer follows every star, including the fifth, so the row ends
                            // with a trailing gap.
                            Spacer(Modifier.width(4.dp))
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // Title
                    OutlinedTextField(
                        value = form.title,
                        onValueChange = { viewModel.setTitle(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.review_title)) },
                        singleLine = true
                    )

                    Spacer(Modifier.height(12.dp))

                    // Comment
                    OutlinedTextField(
                        value = form.comment,
                        onValueChange = { viewModel.setComment(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.review_comment)) },
                        maxLines = 8,
                        minLines = 4
                    )

                    Spacer(Modifier.height(12.dp))

                    // Anonymous
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The checkbox reflects only form.isAnonymous; a toggle takes effect once
                        // the view model emits a new Form.
                        Checkbox(checked = form.isAnonymous, onCheckedChange = { viewModel.setAnonymous(it) })
                        Text(stringResource(R.string.review_publish_anonymous), fontSize = 14.sp)
                    }

                    // A form-level error from the view model appears just above the submit button
                    // and disappears when the state clears it.
                    form.error?.let { msg ->
                        Spacer(Modifier.height(8.dp))
                        Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                    }

                    Spacer(Modifier.height(24.dp))

                    // The title is optional for enabling the button, but the rating must be above
                    // zero and the comment must contain a non-whitespace character; for example,
                    // rating 4 with a comment of three spaces stays disabled, and so does a rating
                    // left at 0 with any comment.
                    Button(
                        onClick = { viewModel.submit() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = form.rating > 0 && form.comment.isNotBlank() && !form.isSubmitting
                    ) {
                        // While submitting, the spinner replaces the label, and since the button
                        // is also disabled, a second tap cannot start another submit.
                        if (form.isSubmitting) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary)
                        } else {
                            Text(stringResource(R.string.review_submit))
                        }
                    }
                }
            }
        }
        }
    }
}
