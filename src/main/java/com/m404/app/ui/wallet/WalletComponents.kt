package com.m404.app.ui.wallet

import android.widget.Toast
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.m404.app.R

/** The colour that marks a currency's cards; an unknown code is grey. */
internal fun currencyColor(currency: String): Color = when (currency.uppercase()) {
    "BTC" -> Color(0xFFF7931A)
    "XMR" -> Color(0xFFFF6600)
    "LTC" -> Color(0xFF345D9D)
    else -> Color(0xFF6B7280)
}

/** The StatusPill key of a transaction or withdrawal status. */
internal fun statusKind(status: String): String = when (status) {
    "completed", "confirmed" -> "success"
    "failed", "cancelled" -> "error"
    "pending", "processing" -> "warning"
    else -> "info"
}

/** An address in monospace with a copy button: a tap puts it on the clipboard and says so. */
@Composable
internal fun CopyableAddress(address: String, modifier: Modifier = Modifier) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val copied = stringResource(R.string.wallet_address_copied)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(address, fontFamily = FontFamily.Monospace, fontSize = 13.sp, modifier = Modifier.weight(1f))
        IconButton(
            onClick = {
                clipboard.setText(AnnotatedString(address))
                Toast.makeText(context, copied, Toast.LENGTH_SHORT).show()
            },
            content = `ComposableSingletons$WalletComponentsKt`.lambda_1,
        )
    }
}
