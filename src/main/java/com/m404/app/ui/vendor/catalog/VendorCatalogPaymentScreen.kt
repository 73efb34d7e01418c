package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonListScreen
import com.m404.app.ui.vendor.vendorOrderStatusLabel

/** The payment of a catalog order: its status, the amount to send in its currency and the address, then the order. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorCatalogPaymentScreen(
    orderId: String,
    onBack: () -> Unit,
    onPaymentComplete: (String) -> Unit,
    viewModel: VendorCatalogPaymentViewModel = viewModel(),
) {
    LaunchedEffect(orderId) { viewModel.load(orderId) }
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_catalog_payment_title)) },
                navigationIcon = { BackIconButton(onBack).Content() },
            )
        },
    ) { padding ->
        when (val s = state) {
            is VendorCatalogPaymentViewModel.UiState.Loading -> SkeletonListScreen(Modifier.padding(padding), showStats = false)
            is VendorCatalogPaymentViewModel.UiState.Error -> ApiErrorView(s.message, onRetry = { viewModel.load(orderId) }, modifier = Modifier.padding(padding))
            is VendorCatalogPaymentViewModel.UiState.Content -> Column(
                Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.vendor_catalog_payment_order, s.order.orderNumber ?: s.order.id), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.vendor_catalog_payment_status, vendorOrderStatusLabel(s.order.status)))
                Card(Modifier.fillMaxWidth()) { with(PaymentOrderCardContent(s.order)) { Content() } }
                Button(onClick = { onPaymentComplete(s.order.id) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.vendor_catalog_payment_view_order))
                }
            }
        }
    }
}

@Composable
internal fun PaymentInfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun PaymentAddressText(address: String) {
    SelectionContainer { Text(address, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.padding(12.dp)) }
}
