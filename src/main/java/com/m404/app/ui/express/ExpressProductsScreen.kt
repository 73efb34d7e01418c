/*
 * Lists the express products near the device once it has a position. Location permission and the
 * device's last known position are gathered here and passed to the view model as latitude and
 * longitude. The view model's UiState then decides what fills the screen: the prompt, a spinner,
 * an empty message, an error or the product grid. A refused permission or a missing fix is kept in
 * a local flag, not in the view model, and the prompt and the Loading branch read it to offer a
 * retry. The top bar badge, the cart-switch dialog, the filter sheet and every product card read
 * the same Content state.
 */
package com.m404.app.ui.express

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.location.LocationProvider
import com.m404.app.ui.components.ApiErrorView
import com.m404.shared.model.CategoryTreeItem
import com.m404.shared.model.ExpressProductDto
import com.m404.shared.model.SortOption
import java.text.NumberFormat
import java.util.Locale

/**
 * Express products: asks for the device's position, then lists the products of the vendor express
 * zones that contain it (a grid with a filter sheet and the express cart in the top bar).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpressProductsScreen(
    onBack: () -> Unit,
    onCartClick: () -> Unit,
    onProductClick: (String) -> Unit,
    onSwitchToStandard: () -> Unit,
    viewModel: ExpressProductsViewModel = viewModel(),
) {
    // Each new UiState from the view model recomposes the whole screen body.
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current
    // Remembered, so one LocationProvider serves the screen across recompositions.
    val locationProvider = remember { LocationProvider(ctx) }
    // Set after a refused permission or a null last location and cleared at the start of each
    // attempt. It survives recomposition but is lost when the screen leaves composition.
    val locationFailed = remember { mutableStateOf(false) }
    // The flag is reset first, so a retry hides the old error. A null location does not update the
    // view model and only raises the flag. If the state is Loading at that moment, the branch
    // below swaps the spinner for the retry prompt.
    val locate = {
        locationFailed.value = false
        viewModel.startLocating()
        locationProvider.getLastLocation { loc ->
            if (loc != null) viewModel.setLocation(loc.latitude, loc.longitude) else locationFailed.value = true
        }
    }
    // Either permission is enough: a result of fine=false and coarse=true still calls locate. Only
    // a refusal of both raises the failure flag.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) locate() else locationFailed.value = true
    }
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    val showFilters = remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // With derivedStateOf, only crossing the threshold triggers recomposition, not each scroll
    // pixel. The button appears once the first visible item index reaches 7.
    val scrolled by remember { derivedStateOf { gridState.firstVisibleItemIndex > 6 } }
    // This is null in every state except Content. The filter action, the badge, the cart dialog
    // and the sheet all test it.
    val content = state as? ExpressProductsViewModel.UiState.Content
    // The effect is keyed on the message text. When the text is cleared to null, the effect reruns
    // but its let body does nothing.
    LaunchedEffect(content?.toastMessage) {
        // The message is cleared right after the toast so that a later recomposition does not show
        // it again.
        content?.toastMessage?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); viewModel.clearToastMessage() }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.express_delivery)) },
                navigationIcon = { ExpressProductsScreenBackButton(onBack) },
                actions = {
                    if (content != null) {
                        // The filter action is offered only with Content, since the sheet below
                        // also needs content to open.
                        IconButton(onClick = { showFilters.value = true }) {
                            Icon(Icons.Filled.FilterList, stringResource(R.string.express_filters))
                        }
                    }
                    IconButton(onClick = onCartClick) {
                        // The badge appears only for a count above zero. The cart icon itself
                        // stays available in every state.
                        BadgedBox(badge = { if (content != null && content.cartCount > 0) CartBadge(content) }) {
                            Icon(Icons.Filled.ShoppingCart, stringResource(R.string.express_cart_title))
                        }
                    }
                },
            )
        },
        floatingActionButton = { AnimatedVisibility(visible = scrolled) { ScrollToTopFab(scope, gridState) } },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Binding s lets each branch smart-cast, for example to read s.message or
            // s.categories.
            when (val s = state) {
                is ExpressProductsViewModel.UiState.RequestingLocation -> ExpressLocationPrompt(locationFailed.value) {
                    // If either permission is already granted, the system dialog is skipped.
                    // Otherwise both are requested, so the user can choose a precise or an
                    // approximate position.
                    val granted = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    if (granted) locate()
                    else permission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
                is ExpressProductsViewModel.UiState.Loading ->
                    if (locationFailed.value) ExpressLocationPrompt(true) { locate() }
                    else CircularProgressIndicator(Modifier.align(Alignment.Center))
                is ExpressProductsViewModel.UiState.NoProducts -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(stringResource(R.string.express_no_products), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.express_no_products_subtitle), style = MaterialTheme.typography.bodyMedium)
                    // This is the way out when no zone around the position offers products.
                    TextButton(onClick = onSwitchToStandard) { Text(stringResource(R.string.express_view_all_products)) }
                }
                is ExpressProductsViewModel.UiState.Error -> ApiErrorView(s.message, { locate() })
                is ExpressProductsViewModel.UiState.Content -> {
                    // Keyed on the category list, so the tree is flattened again only when the
                    // categories change.
                    val flat = remember(s.categories) { flattenExpressCategories(s.categories) }
                    // The grid gets the flattened categories along with the state, the view model
                    // and the click callback.
                    PullToRefreshGridContent(gridState, s, viewModel, flat, onProductClick)
                }
            }
        }
    }
    // Drawn after the Scaffold, so it sits above the screen. A pendingCartSwitchType of "pickup"
    // picks the pickup wording, and any other value picks the delivery wording.
    if (content?.showCartSwitchDialog == true) {
        AlertDialog(
            onDismissRequest = { viewModel.dismissCartTypeSwitch() },
            title = { Text(stringResource(R.string.cart_type_switch_title)) },
            text = {
                Text(stringResource(if (content.pendingCartSwitchType == "pickup") R.string.cart_type_switch_message_pickup
                                    else R.string.cart_type_switch_message_delivery))
            },
            confirmButton = { TextButton(onClick = { viewModel.confirmCartTypeSwitch() }) { Text(stringResource(R.string.cart_type_switch_confirm)) } },
            dismissButton = { TextButton(onClick = { viewModel.dismissCartTypeSwitch() }) { Text(stringResource(R.string.cart_type_switch_cancel)) } },
        )
    }
    // Both the flag and Content are required. The sheet state, scope and flag are handed on so
    // that the content can close the sheet itself.
    if (showFilters.value && content != null) {
        ModalBottomSheet(onDismissRequest = { showFilters.value = false }, sheetState = sheetState) {
            FilterSheetContent(content, viewModel, scope, sheetState, showFilters)
        }
    }
}

/**
 * Depth-first, with each parent before its children. For example, roots A (child B, which has
 * child C) and D give A, B, C, D. The recursion goes as deep as the tree.
 */
private fun flattenExpressCategories(items: List<CategoryTreeItem>): List<CategoryTreeItem> =
    items.flatMap { listOf(it) + flattenExpressCategories(it.children) }

/** Asks for the position; after a refusal or no fix it says so and offers to try again. */
@Composable
internal fun ExpressLocationPrompt(failed: Boolean, onAllow: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Text(stringResource(R.string.express_location_permission_title), style = MaterialTheme.typography.titleMedium)
        Text(stringResource(R.string.express_location_permission_subtitle), style = MaterialTheme.typography.bodyMedium)
        // The error line appears only after a failed attempt, above the same retry button.
        if (failed) Text(stringResource(R.string.express_location_unavailable), color = MaterialTheme.colorScheme.error)
        Button(onClick = onAllow) { Text(stringResource(R.string.express_allow_location)) }
    }
}

/**
 * Builds an ExpressProductsItemContent from the state, the view model and the flat categories,
 * then calls its Content inside this grid item scope.
 */
@Composable
internal fun LazyGridItemScope.ExpressProductsHeader(
    s: ExpressProductsViewModel.UiState,
    viewModel: ExpressProductsViewModel,
    flatCategories: List<CategoryTreeItem>,
) = with(ExpressProductsItemContent(s, viewModel, flatCategories)) { Content() }

@Composable
internal fun LoadingMoreIndicator(state: ExpressProductsViewModel.UiState) {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** One product of a zone: its shop, price and surcharge; the button puts it in the express cart. */
@Composable
internal fun ExpressProductCard(
    product: ExpressProductDto,
    onBuyClick: () -> Unit,
    viewModel: ExpressProductsViewModel = viewModel(),
) {
    // Formats with French conventions: 12.5 becomes "12,50 €".
    val formatter = remember { NumberFormat.getCurrencyInstance(Locale.FRANCE) }
    // Each card collects the view model's state itself, so it can tell whether its own product is
    // being added.
    val content = viewModel.state.collectAsState().value as? ExpressProductsViewModel.UiState.Content
    // This is true only on the card whose id matches the product in flight. All buttons on that
    // card are disabled, and other cards stay usable.
    val adding = content?.addingProductId == product.id
    // The type lets the button content tell which of the two buttons started the add.
    val addingType = content?.addingProductType
    // Tapping anywhere on the card calls onBuyClick, not the add actions.
    Card(Modifier.fillMaxWidth().clickable(onClick = onBuyClick)) {
        Column(Modifier.padding(8.dp)) {
            Text(product.title, fontWeight = FontWeight.SemiBold, maxLines = 2)
            Text(product.shop.name, style = MaterialTheme.typography.bodySmall)
            Text(formatter.format(product.price), fontWeight = FontWeight.Bold)
            // The zone name is shown only when the product carries one.
            product.express.zoneName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Box(Modifier.padding(vertical = 4.dp)) {
                Card { ExpressProductCardSurchargeOrFreeText(formatter, product) }
            }
            if (product.express.supportsPickup) {
                // Delivery or pickup: each fills its own cart, and a switch asks first (the dialog of the screen).
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A new ExpressDeliveryClick is built from the product and the view model on
                    // each tap, then invoked.
                    Button(onClick = { ExpressDeliveryClick(product, viewModel).invoke() }, enabled = !adding) {
                        ExpressProductCardDeliveryButtonContent(adding, addingType)
                    }
                    Button(onClick = { ExpressPickupClick(product, viewModel).invoke() }, enabled = !adding) {
                        ExpressProductCardPickupButtonContent(adding, addingType)
                    }
                }
            } else {
                // Without pickup support, a single button adds the product for delivery.
                Button(onClick = { ExpressDeliveryClick(product, viewModel).invoke() }, enabled = !adding) {
                    ExpressProductCardAddButtonContent(adding)
                }
            }
        }
    }
}

/** Sort and category choices of the express list; Apply hands both back. */
@Composable
internal fun ColumnScope.ExpressFilterBottomSheet(
    sortOptions: List<SortOption>,
    categories: List<CategoryTreeItem>,
    currentSort: String,
    currentCategoryId: Int?,
    onApply: (String, Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both choices are seeded once from the current values and stay local until Apply. Changes to
    // currentSort while the sheet is open do not reset them.
    val sort = remember { mutableStateOf(currentSort) }
    val category = remember { mutableStateOf(currentCategoryId) }
    Column(Modifier.padding(16.dp)) {
        Text(stringResource(R.string.express_sort_by), fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when its value equals the local choice, so exactly one sort is
            // marked when currentSort matches an option.
            sortOptions.forEach { o -> FilterChip(sort.value == o.value, { sort.value = o.value }, { Text(o.label) }) }
        }
        Text(stringResource(R.string.express_category), fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null category means "all categories". Apply passes that null on to onApply.
            FilterChip(category.value == null, { category.value = null }, { Text(stringResource(R.string.express_all_categories)) })
            categories.forEach { c -> FilterChip(category.value == c.id, { category.value = c.id }, { Text(c.name) }) }
        }
        Row {
            // Cancel calls only onDismiss, so the local choices are dropped.
            TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
            Button(onClick = { onApply(sort.value, category.value) }) { Text(stringResource(R.string.express_apply)) }
        }
    }
}
