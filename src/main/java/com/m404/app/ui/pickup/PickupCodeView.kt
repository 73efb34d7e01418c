package com.m404.app.ui.pickup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.wallet.QrCode

/** The pickup code of an order: the QR the shop scans, or the short code it types, and the time left to use them. */
@Composable
fun PickupCodeView(orderNumber: String, qrToken: String, shortCode: String, remainingSeconds: Long, pickupDescription: String?) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(orderNumber, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.pickup_info_text), style = MaterialTheme.typography.bodyMedium)
        if (qrToken.isNotEmpty()) {
            QrCode(qrToken, stringResource(R.string.pickup_qr_code_description), Modifier.size(220.dp))
        } else {
            Text(stringResource(R.string.pickup_qr_unavailable), color = MaterialTheme.colorScheme.error)
        }
        Text(stringResource(R.string.pickup_or_divider))
        Text(stringResource(R.string.pickup_code_label))
        Text(shortCode, style = MaterialTheme.typography.headlineMedium, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        Text(
            if (remainingSeconds > 0) stringResource(R.string.pickup_expires_in, "%d:%02d".format(remainingSeconds / 60, remainingSeconds % 60))
            else stringResource(R.string.pickup_code_expired),
        )
        pickupDescription?.let {
            Text(stringResource(R.string.pickup_description_label), fontWeight = FontWeight.SemiBold)
            Text(it)
        }
    }
}
