package com.m404.app.ui.reviews

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.m404.app.R

/** The reviews page's state; a tap on a review's report button goes to [onReport] with its id. */
@Composable
internal fun AnimatedContentScope.ShopReviewsScreenContent(
    state: ShopReviewsViewModel.UiState,
    viewModel: ShopReviewsViewModel,
    slug: String,
    onReport: (String) -> Unit,
) {
    val reported = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(reported.value) {
        reported.value?.let { onReport(it); reported.value = null }
    }
    with(ShopReviewsContent(viewModel, slug, reported)) { ShowState(state) }
}

/** Asks for the next page once the list's end is in view. */
internal fun ShopReviewsLoadMoreEffect(viewModel: ShopReviewsViewModel, showLoadMore: State<Boolean>) {
    if (showLoadMore.value) viewModel.loadMore()
}

/** The shop's name once loaded, else the reviews title. */
@Composable
internal fun TopBarTitle(state: ShopReviewsViewModel.UiState) {
    Text(
        (state as? ShopReviewsViewModel.UiState.Content)?.shop?.name ?: stringResource(R.string.shop_reviews_tab),
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

@Composable
internal fun TopBarNavigationIcon(onNavigateUp: () -> Unit) {
    IconButton(onClick = onNavigateUp) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
}
