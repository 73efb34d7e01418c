package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.SectionTitle
import com.m404.shared.model.AdminShopDetailResponse
import com.m404.shared.model.AdminShopProductDto

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminShopDetailScreen(shopId: String, onBack: () -> Unit, viewModel: AdminShopDetailViewModel = viewModel()) {
    LaunchedEffect(shopId) { viewModel.load(shopId) }
    val stateDelegate = viewModel.state.collectAsState()
    val state by stateDelegate
    val snackbar = remember { SnackbarHostState() }
    LaunchedEffect(Unit) { viewModel.events.collect { snackbar.showSnackbar(it) } }
    Scaffold(
        topBar = { TopAppBar(title = { AdminShopDetailTitle(stateDelegate) }, navigationIcon = { AdminShopDetailBackButton(onBack) }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { p ->
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "adminShop", modifier = Modifier.fillMaxSize().padding(p)) { s ->
            AdminShopDetailAnimatedContent(this, s, viewModel, shopId)
        }
    }
}

@Composable
internal fun BoxScope.AdminShopDetailRefreshContent(s: AdminShopDetailViewModel.UiState.Content, viewModel: AdminShopDetailViewModel) =
    AdminShopDetailList(s, viewModel)

@Composable
private fun ShopInfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ShopInfoSection(data: AdminShopDetailResponse) {
    val shop = data.shop
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle(stringResource(R.string.admin_shop_detail_info))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.admin_shop_detail_status), modifier = Modifier.weight(1f))
                AdminShopStatusBadge(shop)
            }
            ShopInfoRow(stringResource(R.string.admin_shop_detail_id), shop.id)
            ShopInfoRow(stringResource(R.string.admin_shop_detail_slug), shop.slug)
            ShopInfoRow(stringResource(R.string.admin_shop_detail_type), roleLabel(shop.shopType))
            ShopInfoRow(stringResource(R.string.admin_shop_detail_vendor_label), data.vendor?.username.orEmpty())
            ShopInfoRow(stringResource(R.string.admin_shop_detail_creation), shop.createdAt.orEmpty().take(10))
            if (shop.eurEligible) Text(stringResource(R.string.admin_shop_detail_eur_eligible))
            shop.description?.let {
                Text(stringResource(R.string.admin_shop_detail_description), style = MaterialTheme.typography.labelLarge)
                Text(it)
            }
        }
    }
}

@Composable
internal fun VacationAlert(message: String?) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer)) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.admin_shop_detail_vacation_alert), fontWeight = FontWeight.Bold)
            message?.let { Text(it) }
        }
    }
}

@Composable
internal fun StatisticsSection(data: AdminShopDetailResponse) {
    val shop = data.shop
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle(stringResource(R.string.admin_shop_detail_statistics))
            ShopInfoRow(stringResource(R.string.admin_shop_detail_products), "${shop.productsCount}")
            ShopInfoRow(stringResource(R.string.admin_shop_detail_reviews), "${shop.ratingCount}")
            ShopInfoRow(stringResource(R.string.admin_shop_detail_avg_rating),
                shop.ratingAvg?.let { stringResource(R.string.admin_shop_detail_rating_value, it) } ?: "—")
            ShopInfoRow(stringResource(R.string.admin_shop_detail_visits), "${shop.visitCount}")
            ShopInfoRow(stringResource(R.string.admin_shop_detail_escrows), "${shop.escrowsHolding}")
        }
    }
}

@Composable
internal fun RecentProductsSection(products: List<AdminShopProductDto>) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle(stringResource(R.string.admin_shop_detail_recent_products))
            products.forEach { ShopInfoRow(it.title, "%.2f".format(it.price)) }
        }
    }
}

/** Suspends an active shop or activates a suspended one, after a confirmation. */
@Composable
internal fun ShopActionsSection(isActive: Boolean, isActioning: Boolean, onToggleStatus: () -> Unit) {
    var confirm by remember { mutableStateOf(false) }
    val action = stringResource(if (isActive) R.string.admin_shop_detail_action_deactivate else R.string.admin_shop_detail_action_activate)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            SectionTitle(stringResource(R.string.admin_shop_detail_actions))
            Button(
                onClick = { confirm = true },
                enabled = !isActioning,
                colors = if (isActive) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error) else ButtonDefaults.buttonColors(),
            ) { Text(action) }
        }
    }
    if (confirm) ConfirmDialog(
        title = action,
        message = stringResource(R.string.admin_shop_detail_confirm_toggle),
        onConfirm = { confirm = false; onToggleStatus() },
        onDismiss = { confirm = false },
        confirmButtonText = stringResource(if (isActive) R.string.admin_shop_detail_deactivate else R.string.admin_shop_detail_activate),
        isDestructive = isActive,
    )
}
