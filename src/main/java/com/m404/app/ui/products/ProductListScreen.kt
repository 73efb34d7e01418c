/*
 * Renders the product catalogue from the one state flow of ProductListViewModel. It loads that
 * state once on entry and hands the Content state to helper composables for the header, featured
 * row, category sections, grid and filter sheet. The sheet flags and the grid state live here and
 * are passed down, so the floating button and the grid read one scroll position. The grid drives
 * paging: near the end of the list it calls loadMore while pagination reports more. Express mode
 * needs a position, and fetchLocation reports start, success or failure back to the view model.
 */
package com.m404.app.ui.products

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.m404.app.R
import com.m404.app.location.LocationProvider
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SectionTitle
import com.m404.app.ui.products.components.DeliveryMode
import com.m404.app.ui.products.components.ProductCard
import com.m404.app.ui.products.components.colors
import com.m404.shared.model.CategorySectionDto
import com.m404.shared.model.CategoryTreeItem
import com.m404.shared.model.ExpressProductDto
import com.m404.shared.model.ProductFilterParams
import com.m404.shared.model.ProductSummaryDto

/**
 * The catalogue: delivery-mode tabs, filters (bottom sheet), featured products, category
 * sections and the paged product grid; the last products shown ask for the next page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductListScreen(
    onBack: () -> Unit,
    onProductClick: (String) -> Unit,
    onSearchClick: () -> Unit,
    onExpressClick: () -> Unit,
    viewModel: ProductListViewModel = viewModel(),
) {
    // Keyed on Unit, so load runs once when the screen enters composition, not on each
    // recomposition; leaving and coming back runs it again.
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current
    // Remembered so that one LocationProvider, built from this context, serves both the permission
    // callback and the express prompt across recompositions.
    val locationProvider = remember { LocationProvider(ctx) }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // Screen-level flags: the filter sheet and the help sheet show while these are true, and their
    // dismiss callbacks set them back to false.
    val showFilters = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    // Skipping the partial state makes the filter sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Only the Content state carries a delivery mode; any other state falls back to the STANDARD
    // colours.
    val modeColors = ((state as? ProductListViewModel.UiState.Content)?.deliveryMode ?: DeliveryMode.STANDARD).colors()
    // Animated so that a change of delivery mode fades the tint and the button colour instead of
    // snapping.
    val tint = animateColorAsState(modeColors.surfaceTint, label = "tint")
    val fabColor = animateColorAsState(modeColors.primary, label = "fab")
    val fabContentColor = animateColorAsState(Color.White, label = "fabContent")
    // Either permission is enough: if fine or coarse location is granted the position is fetched,
    // and if none is granted the view model is told the fetch failed.
    val requestLocationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) fetchLocation(viewModel, locationProvider) else viewModel.notifyLocationFetchFailed()
    }
    // derivedStateOf reduces every scroll change to one boolean, so the screen recomposes only
    // when it flips; the button shows once the first visible item index is 7 or more.
    val scrolled by remember { derivedStateOf { gridState.firstVisibleItemIndex > 6 } }
    // The help sheet sits outside the Scaffold and closes through its callback, which clears
    // showHelp.
    if (showHelp.value) HelpBottomSheet(screenKey = "products") { showHelp.value = false }

    // AnimatedContent keys on the class of the state, so it animates only when the kind of state
    // changes, for example Loading to Content; a new Content value, such as one with a further
    // page, updates in place.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.product_list_title)) },
                navigationIcon = { ProductListBackButton(onBack).Content() },
                actions = {
                    IconButton(onClick = onExpressClick) { Icon(Icons.Filled.ElectricBolt, stringResource(R.string.express_delivery)) }
                    with(ProductListTopBarActions(onSearchClick, showFilters, showHelp)) { Content() }
                },
            )
        },
        floatingActionButton = {
            AnimatedVisibility(visible = scrolled) {
                // The button section gets the screen's coroutine scope and the same grid state the
                // grid uses.
                with(ProductListFabSection(scope, gridState, fabColor, fabContentColor)) { Content() }
            }
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            contentKey = { it::class },
            modifier = Modifier.fillMaxSize().padding(padding),
            label = "productList",
        ) { target ->
            ProductListAnimatedContent(viewModel, tint, gridState, onProductClick, ctx, locationProvider, requestLocationPermission)(this, target)
        }
    }
    // The filter sheet needs the active filters, so it opens only while the state is Content, even
    // when showFilters is true.
    val content = state as? ProductListViewModel.UiState.Content
    if (showFilters.value && content != null) {
        ModalBottomSheet(onDismissRequest = { showFilters.value = false }, sheetState = sheetState) {
            // The sheet body receives the same sheetState, scope and showFilters flag that the
            // screen uses to open and dismiss it.
            ProductListBottomSheet(content, viewModel, scope, sheetState, showFilters)(this)
        }
    }
}

/**
 * Marks the fetch as started before asking for the last known position; each callback then reports
 * one outcome: coordinates when a location comes back, or a failure when it is null.
 */
private fun fetchLocation(viewModel: ProductListViewModel, locationProvider: LocationProvider) {
    viewModel.notifyLocationFetchStarted()
    locationProvider.getLastLocation { location ->
        if (location != null) viewModel.setExpressLocationForTab(location.latitude, location.longitude)
        else viewModel.notifyLocationFetchFailed()
    }
}

/** True when any filter differs from its default (the default sort is "newest"). */
fun hasActiveFilters(filters: ProductFilterParams): Boolean =
    filters.priceMin != null || filters.priceMax != null || filters.shipsFrom != null || filters.type != null ||
        filters.sort != "newest" || filters.expressOnly || filters.categoryId != null

/** The grid of the feed, inside the pull-to-refresh box. */
@Composable
internal fun BoxScope.ProductListGrid(
    contentState: ProductListViewModel.UiState.Content,
    gridState: LazyGridState,
    allCategoryItems: List<CategoryTreeItem>,
    viewModel: ProductListViewModel,
    onProductClick: (String) -> Unit,
    ctx: Context,
    locationProvider: LocationProvider,
    requestLocationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // The grid's last rows ask for the next page.
    val nearEnd by remember(gridState) {
        // Recomputed from layout info, but it only publishes a change when the boolean flips, so
        // scrolling inside a page does not restart the effect below.
        derivedStateOf {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            // Near the end means the last visible index is within four of the item count: with 40
            // items, index 36 or later is true and 35 is false. An empty grid gives 0 >= -4, so it
            // counts as near the end.
            last >= gridState.layoutInfo.totalItemsCount - 4
        }
    }
    // Keyed on the current page as well as nearEnd: if a page arrives while the user is still near
    // the end, the page change restarts the effect and asks for the next page, and hasMore ends
    // the chain.
    LaunchedEffect(nearEnd, contentState.pagination.currentPage) {
        if (nearEnd && contentState.pagination.hasMore) viewModel.loadMore()
    }
    // The pull-to-refresh content is built as a value and invoked with this BoxScope as its
    // receiver.
    PullToRefreshContent(contentState, gridState, allCategoryItems, viewModel, onProductClick, ctx, locationProvider, requestLocationPermission)(this)
}

/** Result count, then one removable chip per active filter and a clear-all button. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ListHeader(state: ProductListViewModel.UiState, viewModel: ProductListViewModel, flatCategories: List<CategoryTreeItem>) {
    // Callers must pass the Content state; any other state makes this cast throw.
    val content = state as ProductListViewModel.UiState.Content
    val f = content.activeFilters
    Column {
        // The total from pagination, shown as a bare number.
        Text("${content.pagination.total}", style = MaterialTheme.typography.labelLarge)
        // hasActiveFilters also counts a sort other than the default, and the sort has no chip
        // below; when only the sort differs, the row shows just the clear-all button.
        if (hasActiveFilters(f)) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val chips = buildList {
                    // One chip covers both price bounds; a missing minimum shows as 0, so a
                    // maximum of 50 alone reads "0 - 50 €".
                    if (f.priceMin != null || f.priceMax != null) add("price" to "${f.priceMin ?: 0} - ${f.priceMax ?: "\u221e"} \u20ac")
                    f.shipsFrom?.let { add("shipsFrom" to it) }
                    f.type?.let { add("type" to it) }
                    if (f.expressOnly) add("express" to "Express")
                    // The category chip shows the name found in the flat list, or the raw id when
                    // no item matches.
                    f.categoryId?.let { id -> add("category" to (flatCategories.find { it.id == id }?.name ?: "$id")) }
                }
                // Each chip's key (price, shipsFrom, type, express, category) is what removeFilter
                // receives, so these keys must match the ones the view model handles.
                chips.forEach { (key, label) ->
                    InputChip(
                        selected = true,
                        onClick = { viewModel.removeFilter(key) },
                        label = { Text(label) },
                        trailingIcon = { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.product_filter_remove)) },
                    )
                }
                // The clear-all button sits in the same flow row, after the chips.
                TextButton(onClick = { viewModel.clearFilters() }) { Text(stringResource(R.string.product_clear_filters)) }
            }
        }
    }
}

/**
 * A horizontal row of fixed-width cards; items are keyed by product id, so ids must be unique
 * within the list, and a tap passes the slug, not the id, to onProductClick.
 */
@Composable
private fun ProductRow(products: List<ProductSummaryDto>, onProductClick: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(products, key = { it.id }) { product ->
            ProductCard(product = product, onClick = { onProductClick(product.slug) }, modifier = Modifier.width(160.dp))
        }
    }
}

@Composable
internal fun FeaturedProducts(state: ProductListViewModel.UiState, onProductClick: (String) -> Unit) {
    // Requires the Content state; the featured list uses the same row as the category sections.
    ProductRow((state as ProductListViewModel.UiState.Content).featuredProducts, onProductClick)
}

/** A category's products in a row; its title filters the list on that category. */
@Composable
internal fun CategorySection(
    section: CategorySectionDto,
    state: ProductListViewModel.UiState,
    onProductClick: (String) -> Unit,
    viewModel: ProductListViewModel,
) {
    // The current sort is read so that a tap on the section title keeps it while the category
    // filter is applied.
    val sort = (state as ProductListViewModel.UiState.Content).activeFilters.sort
    Column {
        Row(
            Modifier.fillMaxWidth().clickable { viewModel.applyFilters(sort = sort, categoryId = section.category.id) },
            verticalAlignment = Alignment.CenterVertically,
        ) { SectionTitle(title = section.category.name) }
        ProductRow(section.products, onProductClick)
    }
}

@Composable
internal fun ProductsHeader(state: ProductListViewModel.UiState) {
    // The title followed by the total in parentheses; a total of 120 appends " (120)". Like the
    // other helpers, it requires the Content state.
    SectionTitle(title = stringResource(R.string.product_list_title) + " (${(state as ProductListViewModel.UiState.Content).pagination.total})")
}

/** Express needs the buyer's position: this asks for the location permission. */
@Composable
internal fun ExpressLocationPrompt(
    context: Context,
    viewModel: ProductListViewModel,
    locationProvider: LocationProvider,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    state: ProductListViewModel.UiState,
) {
    // While a location fetch runs, the button is disabled, so repeated taps start no parallel
    // fetches or permission requests.
    val locating = (state as ProductListViewModel.UiState.Content).isFetchingLocation
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.product_location_required), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.product_location_description), style = MaterialTheme.typography.bodySmall)
        // Only coarse permission is checked: if it is granted the position is fetched at once, and
        // if not, both fine and coarse are requested and the launcher callback in
        // ProductListScreen handles the result.
        Button(
            onClick = {
                val granted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED
                if (granted) fetchLocation(viewModel, locationProvider)
                else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            },
            enabled = !locating,
        ) { with(LocationRequestButtonContent(locating)) { Content() } }
    }
}

@Composable
internal fun LoadingMoreIndicator(state: ProductListViewModel.UiState) {
    // A full-width row with a centred spinner.
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
