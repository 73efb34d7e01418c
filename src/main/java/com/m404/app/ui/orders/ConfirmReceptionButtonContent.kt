/*
 * Button body for confirming reception: a spinner while the state says reception is being marked,
 * and otherwise a check icon, an 8 dp gap and the confirm-reception label.
 */
package com.m404.app.ui.orders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

internal class ConfirmReceptionButtonContent(
    private val state: OrderDetailViewModel.UiState.Content,
) : (@Composable (RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only the isMarkingReceived flag on the Content state given at construction decides
        // between the spinner and the icon-and-text row.
        if (state.isMarkingReceived) {
            // The spinner uses the theme's onPrimary color, so it contrasts with a primary-colored
            // container.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // The icon is 20 dp, smaller than the 24 dp spinner, and has no content description
            // because the text beside it carries the label.
            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.order_detail_confirm_reception))
        }
    }
}
