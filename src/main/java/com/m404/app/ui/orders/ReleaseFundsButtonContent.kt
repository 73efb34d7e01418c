/*
 * Button body for releasing funds: while isConfirmingDelivery is set it shows a white spinner, and
 * otherwise a check icon, an 8 dp gap and the release-funds label.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

internal class ReleaseFundsButtonContent(
    private val state: OrderDetailViewModel.UiState.Content,
) : (@Composable (RowScope) -> Unit) {
    @Composable
    override fun invoke(scope: RowScope) {
        // The busy check reads isConfirmingDelivery, so the spinner shows whenever the state
        // reports a delivery confirmation in progress.
        if (state.isConfirmingDelivery) {
            // The spinner is fixed white rather than a theme color, unlike the reception button,
            // which uses onPrimary.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The icon is 20 dp with no content description, and the Spacer keeps it 8 dp from the
            // label, the same layout as the confirm-reception button.
            Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.order_detail_release_funds))
        }
    }
}
