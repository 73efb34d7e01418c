package com.m404.app.ui.cart

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.cart.components.cartAmount
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.HelpBottomSheet

/**
 * The buyer's cart, grouped by shop: quantities, removal (confirmed in a dialog), clearing, and the
 * way on to checkout while the server's validation allows it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartScreen(
    onBack: () -> Unit,
    onCheckout: () -> Unit,
    onExplore: () -> Unit,
    viewModel: CartViewModel = viewModel(),
) {
    val cartState = viewModel.state.collectAsState()
    val itemToRemove = remember { mutableStateOf<Int?>(null) }
    val clearDialogVisible = remember { mutableStateOf(false) }
    val helpVisible = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }
    val message = (cartState.value as? CartViewModel.UiState.Content)?.toastMessage
    LaunchedEffect(message) {
        if (message != null) {
            snackbar.showSnackbar(message)
            viewModel.clearToastMessage()
        }
    }
    if (helpVisible.value) HelpBottomSheet(screenKey = "cart") { helpVisible.value = false }
    itemToRemove.value?.let { id ->
        ConfirmDialog(
            title = stringResource(R.string.cart_remove_item_title),
            message = stringResource(R.string.cart_remove_item_message),
            onConfirm = { itemToRemove.value = null; viewModel.removeItem(id) },
            onDismiss = { itemToRemove.value = null },
            confirmButtonText = stringResource(R.string.delete),
            isDestructive = true,
        )
    }
    if (clearDialogVisible.value) {
        ConfirmDialog(
            title = stringResource(R.string.cart_clear_title),
            message = stringResource(R.string.cart_clear_message),
            onConfirm = { clearDialogVisible.value = false; viewModel.clearCart() },
            onDismiss = { clearDialogVisible.value = false },
            confirmButtonText = stringResource(R.string.cart_clear_confirm),
            isDestructive = true,
        )
    }
    val content = remember(viewModel, onExplore, onCheckout) { CartScreenAnimatedContent(viewModel, onExplore, onCheckout, itemToRemove) }
    val actions = remember { TopAppBarActions(cartState, clearDialogVisible, helpVisible) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_catalog_cart_title)) },
                navigationIcon = { BackIconButton(onBack)() },
                actions = { actions(this) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        AnimatedContent(
            targetState = cartState.value,
            contentKey = { it::class },
            modifier = Modifier.fillMaxSize().padding(padding),
            label = "cart",
        ) { target -> content(this, target) }
    }
}

/** The cart's lines by shop, then the subtotal and the checkout button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CartContent(
    content: CartViewModel.UiState.Content,
    onQuantityChange: (Int, Int) -> Unit,
    onRemove: (Int) -> Unit,
    onCheckout: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        PullToRefreshBox(isRefreshing = false, onRefresh = onRefresh, modifier = Modifier.weight(1f)) {
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                content.shopGroups.forEach { group ->
                    item(key = "shop-${group.shop.id}") { ShopGroupHeaderItem(group)(this) }
                    itemsIndexed(group.items, key = { _, line -> line.id }) { index, _ ->
                        CartItemCell(group.items, onQuantityChange, onRemove, content)(this, index)
                    }
                    item(key = "divider-${group.shop.id}") { ShopGroupDivider(group, content)(this) }
                }
            }
        }
        Surface(tonalElevation = 3.dp) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.order_detail_subtotal), modifier = Modifier.weight(1f))
                    Text(cartAmount(content.subtotal), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
                Text(stringResource(R.string.cart_shipping_note), style = MaterialTheme.typography.bodySmall)
                Button(
                    onClick = onCheckout,
                    enabled = content.validation.valid && !content.isUpdating && !content.isClearing,
                    modifier = Modifier.fillMaxWidth(),
                ) { CheckoutButtonContent(content)(this) }
            }
        }
    }
}
