/*
 * Renders the "transaction history" section title as one item of a lazy list, using semi-bold 16
 * sp text in the theme's onSurface color with 16 dp horizontal and 12 dp vertical padding.
 */
package com.m404.app.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

object WalletDetailTransactionHistoryHeader {
    @Composable
    operator fun LazyItemScope.invoke() {
        val title = stringResource(R.string.wallet_transaction_history)
        val semiBold = FontWeight.SemiBold
        val fontSize = 16.sp
        val onSurface = MaterialTheme.colorScheme.onSurface
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = onSurface,
            fontSize = fontSize,
            fontWeight = semiBold
        )
    }
}
