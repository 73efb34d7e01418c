/*
 * Shows product search driven by SearchViewModel: the query flow feeds the text field in the top
 * bar, and the state flow decides what fills the body. Idle and NoResults both use the empty-state
 * view, Loading shows a spinner, Error offers a retry that resends the current query, and Content
 * shows an adaptive grid of product cards. When the server flags a fuzzy match, a full-width
 * banner heads the grid. Focus is requested once on entry through a FocusRequester shared with the
 * field.
 */
package com.m404.app.ui.products

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.products.components.ProductCard

/** Search: results as the buyer types, a banner when only close matches were found, an empty state. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onProductClick: (String) -> Unit,
    viewModel: SearchViewModel = viewModel(),
) {
    // Kept as a State rather than a delegated value, because the field helper takes the State
    // itself and the retry reads its current value at tap time.
    val query = viewModel.query.collectAsState()
    val state by viewModel.state.collectAsState()
    // Remembered so that the effect below and the field hold the same requester across
    // recompositions.
    val focusRequester = remember { FocusRequester() }
    val showHelp = remember { mutableStateOf(false) }
    // The help sheet shows while showHelp is true; its dismiss callback clears the flag.
    if (showHelp.value) HelpBottomSheet(screenKey = "search") { showHelp.value = false }
    // The field takes the focus as the screen opens, so the buyer can type at once.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // No content key is given, so each new state value animates, including a new Content whose
    // results differ from the previous ones.
    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { BackIconContent(onBack).invoke() },
                title = { SearchFieldContent(focusRequester, viewModel, query).invoke() },
                actions = { HelpActionContent(showHelp).invoke(this) },
            )
        },
    ) { padding ->
        AnimatedContent(targetState = state, modifier = Modifier.fillMaxSize().padding(padding), label = "search") { target ->
            when (target) {
                is SearchViewModel.UiState.Idle -> EmptyStateView(
                    icon = Icons.Filled.Search,
                    title = stringResource(R.string.product_search_empty_title),
                    subtitle = stringResource(R.string.product_search_empty_subtitle),
                )
                is SearchViewModel.UiState.Loading -> CircularProgressIndicator(Modifier.padding(24.dp))
                is SearchViewModel.UiState.Error -> ApiErrorView(message = target.message, onRetry = { viewModel.onQueryChange(query.value) })
                is SearchViewModel.UiState.NoResults -> EmptyStateView(
                    icon = Icons.Filled.Search,
                    title = target.query,
                    subtitle = stringResource(R.string.product_search_no_results_subtitle),
                )
                is SearchViewModel.UiState.Content -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The banner takes a full row (maxLineSpan) as the first grid item, whatever
                    // column count the adaptive cells produce.
                    if (target.fuzzyMatch) item(span = { GridItemSpan(maxLineSpan) }) { FuzzyBannerContent(target).invoke(this) }
                    // Product ids key the grid items and must be unique within one result; a tap
                    // opens the product by its slug.
                    items(target.products, key = { it.id }) { product ->
                        ProductCard(product = product, onClick = { onProductClick(product.slug) })
                    }
                }
            }
        }
    }
}

/** Told when the server found no exact match and shows the closest titles instead. */
@Composable
fun FuzzyMatchBanner(query: String) {
    // The message is a fixed string with the query inserted, not a string resource.
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
        Text(
            "Aucun résultat exact pour « $query » : voici les produits les plus proches.",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
