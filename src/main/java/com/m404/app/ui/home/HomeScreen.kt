/*
 * Renders the marketplace home screen from HomeViewModel's state flow. HomeScreen asks the view
 * model to load when it enters composition, collects the state, and cross-fades between state
 * kinds inside a Scaffold whose top bar shares the help sheet flag. HomeScreenContent takes a
 * Content state and stacks up to three horizontal rows: featured categories, popular products and
 * new products. Each row sits under a SectionHeader whose whole row is clickable. CategoryChip and
 * HomeProductCard draw a single category or product; the card resolves relative image paths
 * against Constants.BASE_URL.
 */
package com.m404.app.ui.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.util.Constants
import com.m404.shared.model.HomeCategoryDto
import com.m404.shared.model.HomeProductDto

/**
 * Home: featured categories, popular and new products. Callbacks receive slugs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    onProductClick: (String) -> Unit,
    onCategoryClick: (String) -> Unit,
    onSeeAllProducts: () -> Unit,
    onSeeAllCategories: () -> Unit,
    viewModel: HomeViewModel = viewModel(),
) {
    // Keyed on Unit, so load() runs once each time HomeScreen enters composition, not on
    // recomposition. Coming back after the screen left composition calls it again.
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    // Plain remember, not rememberSaveable, so an open help sheet is closed again after a
    // configuration change.
    val showHelp = remember { mutableStateOf(false) }

    if (showHelp.value) {
        // Composed only while showHelp is true. The dismiss callback clears the flag, which
        // removes the sheet on the next recomposition.
        HelpBottomSheet("home") { showHelp.value = false }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = { with(HomeScreenTopBarActions(showHelp)) { invoke() } },
            )
        },
    ) { padding ->
        // Keyed on the state's class, so a refresh updates the content without a fade.
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(animationSpec = tween(70)) togetherWith fadeOut(animationSpec = tween(35)) },
            label = "homeState",
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentKey = { it::class },
        ) { targetState ->
            HomeScreenAnimatedContent(viewModel, onSeeAllCategories, onCategoryClick, onSeeAllProducts, onProductClick)(this, targetState)
        }
    }
}

/**
 * The three home sections; an empty list drops its header and row.
 */
@Composable
internal fun HomeScreenContent(
    state: HomeViewModel.UiState.Content,
    onSeeAllCategories: () -> Unit,
    onCategoryClick: (String) -> Unit,
    onSeeAllProducts: () -> Unit,
    onProductClick: (String) -> Unit,
) {
    // One vertically scrolling column holds every section; each section's LazyRow scrolls
    // horizontally on its own.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(16.dp))
        val categories = state.featuredCategories
        // An empty list skips its header, its row and its trailing 24 dp spacer together, so a
        // hidden section leaves no gap.
        if (categories.isNotEmpty()) {
            SectionHeader(stringResource(R.string.home_categories), onSeeAllCategories)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // items gets the count, a key factory and a content-type factory. CategoryItemKey
                // is given a lambda that maps an index and a category to the category id. Lazy
                // keys must be unique within one row, and a duplicate id makes the row throw.
                items(
                    categories.size,
                    CategoryItemKey({ _, cat -> cat.id }, categories),
                    CategoryItemType(categories),
                ) { i -> CategoryItemContent(categories, onCategoryClick)(this, i) }
            }
            Spacer(Modifier.height(24.dp))
        }
        val popular = state.popularProducts
        if (popular.isNotEmpty()) {
            SectionHeader(stringResource(R.string.home_popular_products), onSeeAllProducts)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keyed by product id in the same way; the key only has to be unique within this
                // row.
                items(
                    popular.size,
                    ProductItemKey({ _, p -> p.id }, popular),
                    ProductItemType(popular),
                ) { i -> ProductItemContent(popular, onProductClick)(this, i) }
            }
            Spacer(Modifier.height(24.dp))
        }
        val recent = state.recentProducts
        if (recent.isNotEmpty()) {
            // The new products header opens the same full product list as the popular one.
            SectionHeader(stringResource(R.string.home_new_products), onSeeAllProducts)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(
                    recent.size,
                    SectionItemKey<HomeProductDto>({ _, p -> "recent_${p.id}" }, recent),
                    SectionItemType(recent),
                ) { i -> ProductCardContent(recent[i], onProductClick)() }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Section title; the whole row opens the matching full list.
 */
@Composable
internal fun SectionHeader(title: String, onSeeAll: () -> Unit) {
    // clickable comes before padding, so the touch area includes the padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSeeAll)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = title,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun CategoryChip(category: HomeCategoryDto, onClick: () -> Unit) {
    AssistChip(
        onClick = onClick,
        label = { Text(category.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        trailingIcon = if (category.productsCount > 0) {
            {
                Text(
                    "${category.productsCount}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else null,
    )
}

@Composable
internal fun HomeProductCard(product: HomeProductDto, onClick: () -> Unit) {
    // Server paths are relative, as for avatars.
    val imageUrl = (product.thumbnailUrl ?: product.primaryImageUrl)?.let {
        // Only a value starting with a slash gets the base URL put in front; a value that already
        // has a scheme and host is used as it is.
        if (it.startsWith("/")) Constants.BASE_URL + it else it
    }
    Card(
        modifier = Modifier
            .width(160.dp)
            .clickable(onClick = onClick),
    ) {
        AsyncImage(
            model = imageUrl,
            contentDescription = product.title,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(8.dp)) {
            Text(
                text = product.title,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = String.format("%.2f \u20ac", product.price),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
