package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.shared.model.VendorReviewDto

/** The shop's reviews with its totals, filtered by rating or by reply; the shop replies to a review in its card. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorReviewListScreen(
    onBack: () -> Unit,
    viewModel: VendorReviewListViewModel = viewModel(),
) {
    LaunchedEffect(viewModel) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/reviews") { showHelp.value = false }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_reviews_title)) },
                navigationIcon = { VendorReviewBackIcon(onBack) },
                actions = { VendorReviewsHelpAction(showHelp) },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "vendorReviews") { s ->
            VendorReviewListStateContent(s, viewModel, padding)
        }
    }
}

/** A text of the app's string table, shown as it stands. */
@Composable
fun EditableText(value: String, @Suppress("UNUSED_PARAMETER") stringKey: String) = Text(value)

/** Starts a reply to [review]. */
class ReviewAction(private val viewModel: VendorReviewListViewModel, private val review: VendorReviewDto) : () -> Unit {
    override fun invoke() = viewModel.startReply(review.id)
}

/** Drops the reply being written. */
class ReviewSecondaryAction(private val viewModel: VendorReviewListViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelReply()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewListContent(state: VendorReviewListViewModel.UiState.Content, viewModel: VendorReviewListViewModel, modifier: Modifier = Modifier) =
    PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = { viewModel.refresh() }, modifier = modifier) {
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(stringResource(R.string.vendor_reviews_statistics), fontWeight = FontWeight.SemiBold)
                        Text(stringResource(R.string.vendor_reviews_average, String.format("%.1f", state.stats.average)))
                        Text(stringResource(R.string.vendor_reviews_total, state.stats.total))
                    }
                }
            }
            item {
                val ratings = listOf(5, 4, 3, 2, 1)
                val chip = VendorReviewListItem(ratings, state, viewModel)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item {
                        FilterChip(selected = state.selectedRating == null && state.selectedReplied == null,
                            onClick = { viewModel.filterByRating(null); viewModel.filterByReplied(null) },
                            label = { Text(stringResource(R.string.vendor_reviews_view_all)) })
                    }
                    item {
                        FilterChip(selected = state.selectedReplied == "yes", onClick = { viewModel.filterByReplied("yes") },
                            label = { Text(stringResource(R.string.vendor_reviews_with_reply)) })
                    }
                    item {
                        FilterChip(selected = state.selectedReplied == "no", onClick = { viewModel.filterByReplied("no") },
                            label = { Text(stringResource(R.string.vendor_reviews_no_reply)) })
                    }
                    items(ratings.size) { index -> with(chip) { invoke(index) } }
                }
            }
            val card = AnimatedReviewItem(state.reviews, state, viewModel)
            items(state.reviews.size, key = { state.reviews[it].id }) { index -> card(this, index) }
            if (state.pagination.currentPage < state.pagination.lastPage) item { LoadMoreItem(state, viewModel)(this) }
        }
    }

/** One review: its rating, text and author, the shop's reply, or the reply form when the shop is writing one. */
@Composable
fun ReviewCard(
    review: VendorReviewDto,
    isReplying: Boolean,
    replyText: String,
    isSubmittingReply: Boolean,
    replyError: String?,
    onAction: () -> Unit,
    onSecondaryAction: () -> Unit,
    onReplyTextChange: (String) -> Unit,
    onSubmitReply: () -> Unit,
) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row {
            Text("\u2605".repeat(review.rating) + "\u2606".repeat(5 - review.rating), color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f))
            Text(review.createdAt.take(10), style = MaterialTheme.typography.bodySmall)
        }
        review.title?.let { Text(it, fontWeight = FontWeight.SemiBold) }
        review.comment?.let { Text(it) }
        Text(
            if (review.isAnonymous || review.buyerUsername == null) stringResource(R.string.vendor_reviews_anonymous)
            else stringResource(R.string.vendor_reviews_by_buyer, review.buyerUsername),
            style = MaterialTheme.typography.bodySmall,
        )
        when {
            review.vendorReply != null -> {
                Text(stringResource(R.string.vendor_reviews_your_reply), fontWeight = FontWeight.SemiBold)
                Text(review.vendorReply)
            }
            isReplying -> {
                OutlinedTextField(replyText, onReplyTextChange, label = { Text(stringResource(R.string.vendor_reviews_reply_placeholder)) },
                    modifier = Modifier.fillMaxWidth())
                replyError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onSecondaryAction) { Text(stringResource(R.string.cancel)) }
                    Button(onClick = onSubmitReply, enabled = !isSubmittingReply && replyText.isNotBlank()) {
                        Text(stringResource(R.string.vendor_reviews_reply))
                    }
                }
            }
            else -> TextButton(onClick = onAction) { Text(stringResource(R.string.vendor_reviews_reply)) }
        }
    }
}
