package com.m404.app.ui.wallet

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen
import com.m404.shared.api.WalletApi
import com.m404.shared.model.DepositInfoResponse

/** The deposit address of one currency (the server makes it on the first visit), its QR and a copy button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DepositScreen(
    currency: String,
    onBack: () -> Unit,
) {
    val api = remember { WalletApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager) }
    var attempt by remember { mutableIntStateOf(0) }
    val result by produceState<Result<DepositInfoResponse>?>(null, currency, attempt) {
        value = api.getDepositInfo(currency, forceRefresh = attempt > 0)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.wallet_deposit_title, currency.uppercase())) },
                navigationIcon = { IconButton(onClick = onBack, content = `ComposableSingletons$DepositScreenKt`.lambda_1) },
            )
        },
    ) { padding ->
        val r = result
        when {
            r == null -> SkeletonDetailScreen(Modifier.padding(padding))
            r.isFailure -> Box(Modifier.padding(padding)) {
                ApiErrorView(message = r.exceptionOrNull()?.message ?: "Erreur inconnue", onRetry = { attempt++ })
            }
            else -> DepositContent(r.getOrThrow(), Modifier.padding(padding))
        }
    }
}

@Composable
private fun DepositContent(info: DepositInfoResponse, modifier: Modifier) {
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.wallet_deposit_address), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        if (info.address.isNotEmpty()) {
            QrCode(info.qrUri.ifEmpty { info.address }, stringResource(R.string.wallet_qr_code), Modifier.size(220.dp))
        }
        Card(Modifier.fillMaxWidth()) {
            CopyableAddress(info.address, Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp))
        }
        Text(
            stringResource(R.string.wallet_scan_to_deposit, info.currency, info.confirmationsRequired),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        info.tips.forEach { Text("• $it", modifier = Modifier.fillMaxWidth(), fontSize = 13.sp) }
        Text(stringResource(R.string.wallet_available_balance, WalletFormatter.formatCrypto(info.balance), info.currency))
    }
}

/** A QR code of [content], black modules on white, drawn to the size it is given. */
@Composable
internal fun QrCode(content: String, description: String, modifier: Modifier) {
    val matrix = remember(content) { QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0) }
    Canvas(modifier.background(Color.White).semantics { contentDescription = description }) {
        val cell = size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
