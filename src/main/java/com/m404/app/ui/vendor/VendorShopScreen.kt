package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.m404.app.R
import com.m404.app.ui.components.ActiveBadge
import com.m404.app.ui.components.StatusPill
import com.m404.app.util.Constants
import com.m404.shared.model.VendorShopDto

/** The vendor's own shop: details, vacation mode, edit and public-page buttons; without a shop, an invitation to create one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorShopScreen(
    onBackClick: () -> Unit,
    onShopFormClick: () -> Unit,
    onShopCreateClick: () -> Unit,
    onShopClick: (String) -> Unit,
    viewModel: VendorShopViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.vendor_shop_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        val content = VendorShopAnimatedContent(padding, onShopCreateClick, viewModel, onShopFormClick, onShopClick)
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) },
            label = "vendorShopState",
            contentKey = { it::class },
        ) { targetState -> content(this, targetState) }
    }
}

@Composable
internal fun BoxScope.VendorShopDetails(
    state: VendorShopViewModel.UiState.Content,
    onEditShop: () -> Unit,
    onViewShop: (String) -> Unit,
    viewModel: VendorShopViewModel,
) = VendorShopScreenBoxContent(state, onEditShop, onViewShop, viewModel).Content(this)

/** Logo, name, status, template, accent colour and creation date of the shop; a tap opens the form. */
@Composable
internal fun ShopInfoCard(shop: VendorShopDto, onEdit: () -> Unit, onView: () -> Unit) {
    Card(onClick = onEdit, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (shop.avatarImage != null) {
                    AsyncImage(
                        model = "${Constants.BASE_URL}${shop.avatarImage}",
                        contentDescription = stringResource(R.string.vendor_shop_edit_current_avatar),
                        modifier = Modifier.size(48.dp).clip(CircleShape),
                    )
                }
                Text(shop.name, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                ActiveBadge(shop.isActive)
            }
            if (shop.isVacation) StatusPill(stringResource(R.string.vendor_shop_status_vacation), "warning")
            Text(stringResource(R.string.vendor_shop_template) + ": " + templateLabel(shop.template))
            shop.accentColor?.let { Text(stringResource(R.string.vendor_shop_color) + ": " + it) }
            shop.createdAt?.let {
                Text(stringResource(R.string.vendor_shop_created_at, it.take(10)), fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TextButton(onClick = onView) { Text(stringResource(R.string.vendor_shop_view_short)) }
        }
    }
}

@Composable
internal fun templateLabel(template: String?): String = when (template) {
    "minimal" -> stringResource(R.string.vendor_shop_template_minimal)
    "dark" -> stringResource(R.string.vendor_shop_template_dark)
    else -> stringResource(R.string.vendor_shop_template_classic)
}

/** Vacation mode: the switch sends the mode with the message typed above it. */
@Composable
internal fun VacationCard(shop: VendorShopDto, toggling: Boolean, onToggle: (Boolean, String?) -> Unit) {
    var message by remember(shop.vacationMessage) { mutableStateOf(shop.vacationMessage.orEmpty()) }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.vendor_shop_vacation_mode), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Switch(
                    checked = shop.isVacation,
                    onCheckedChange = { onToggle(it, message.ifBlank { null }) },
                    enabled = !toggling,
                )
            }
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                label = { Text(stringResource(R.string.vendor_shop_vacation_message)) },
                enabled = !shop.isVacation && !toggling,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
