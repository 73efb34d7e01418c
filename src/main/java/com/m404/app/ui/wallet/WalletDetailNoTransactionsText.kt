/*
 * Renders the localized "no transactions" message as muted 14 sp text in the theme's
 * onSurfaceVariant color, with 16 dp horizontal and 8 dp vertical padding, as one item of a lazy
 * list.
 */
package com.m404.app.ui.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

object WalletDetailNoTransactionsText {
    @Composable
    operator fun LazyItemScope.invoke() {
        val message = stringResource(R.string.wallet_no_transactions)
        val fontSize = 14.sp
        val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = onSurfaceVariant,
            fontSize = fontSize
        )
    }
}
