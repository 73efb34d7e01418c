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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.shared.model.PaymentMethodDto
import com.m404.shared.model.VendorPaymentMethodsResponse

/** The payment methods of the shop by kind (crypto, in person, coming soon), with their state and where to configure them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorPaymentMethodsScreen(
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    viewModel: VendorPaymentMethodsViewModel = viewModel(),
) {
    LaunchedEffect(viewModel) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    if (showHelp.value) HelpBottomSheet(screenKey = "vendor/payment-methods") { showHelp.value = false }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_payment_methods_title)) },
                navigationIcon = { VendorPaymentMethodsBackButton(onBack)() },
                actions = { VendorPaymentMethodsTopBarHelp(showHelp)(this) },
            )
        },
    ) { padding ->
        val content = remember(viewModel, onNavigate) { VendorPaymentMethodsStateContent(viewModel, onNavigate) }
        AnimatedContent(targetState = state, contentKey = { it::class }, modifier = Modifier.fillMaxSize().padding(padding), label = "paymentMethods") { s ->
            with(content) { invoke(s) }
        }
    }
}

/** The methods grouped by type; the EUR method shows as its banner. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentMethodsContent(
    data: VendorPaymentMethodsResponse,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onNavigate: (String) -> Unit,
) = PullToRefreshBox(isRefreshing = isRefreshing, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
    val sections = listOf(
        "crypto" to R.string.vendor_payment_methods_section_crypto,
        "physical" to R.string.vendor_payment_methods_section_physical,
        "coming_soon" to R.string.vendor_payment_methods_section_coming_soon,
    )
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sections.forEach { (type, title) ->
            val methods = data.paymentMethods.filter { it.type == type }
            if (methods.isNotEmpty()) {
                item(key = type) { Text(stringResource(title), style = MaterialTheme.typography.titleMedium) }
                items(methods.size, key = { methods[it].id }) { i ->
                    when {
                        methods[i].id == "eur" -> PaymentMethodsEurItem(methods[i], data, onNavigate).invoke(this)
                        type == "crypto" -> ItemContentA(methods, onNavigate)(this, i)
                        type == "physical" -> ItemContentB(methods, onNavigate)(this, i)
                        else -> ItemContentC(methods, onNavigate)(this, i)
                    }
                }
            }
        }
    }
}

@Composable
internal fun PaymentMethodCard(method: PaymentMethodDto, onNavigate: (String) -> Unit) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(method.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(
                stringResource(
                    when (method.status) {
                        "active" -> R.string.vendor_payment_methods_status_active
                        "coming_soon" -> R.string.vendor_payment_methods_status_coming_soon
                        "not_configured" -> R.string.vendor_payment_methods_status_not_configured
                        else -> R.string.vendor_payment_methods_status_not_active
                    },
                ),
                color = if (method.status == "active") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(method.description, style = MaterialTheme.typography.bodySmall)
        if (method.isMandatory) Text(stringResource(R.string.vendor_payment_methods_mandatory), color = MaterialTheme.colorScheme.error)
        else if (method.isHighlighted) Text(stringResource(R.string.vendor_payment_methods_recommended), color = MaterialTheme.colorScheme.primary)
        method.configUrl?.let { url ->
            TextButton(onClick = { onNavigate(url) }) { Text(stringResource(R.string.vendor_payment_methods_configure)) }
        }
    }
}

/** The EUR method: a banner that asks the support team for it (or says it can be had, when the shop is eligible). */
@Composable
fun EurPromoBanner(method: PaymentMethodDto, eurEligible: Boolean, onClick: () -> Unit) = Card(Modifier.fillMaxWidth()) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.vendor_payment_methods_eur_promo_title), fontWeight = FontWeight.SemiBold)
        Text(if (eurEligible) method.description else stringResource(R.string.vendor_payment_methods_eur_promo_subtitle),
            style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onClick) { EurPromoBannerLabel(method).invoke(this) }
    }
}
