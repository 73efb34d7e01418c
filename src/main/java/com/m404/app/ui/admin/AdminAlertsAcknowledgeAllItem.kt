/*
 * Renders a full-width button that calls the view model's acknowledgeAll in one step, labelled
 * with the current unacknowledged count. It is meant as a lazy list item, and its state must
 * already be the Content variant.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

class AdminAlertsAcknowledgeAllItem(
    private val vm: AdminAlertsViewModel,
    private val state: AdminAlertsViewModel.UiState
) {
    @Composable
    fun LazyItemScope.Content() {
        Button(
            onClick = { vm.acknowledgeAll() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            // The content description is null because the text label that follows already names
            // the action.
            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(
                    R.string.admin_acknowledge_all_count,
                    (state as AdminAlertsViewModel.UiState.Content).counts.unacknowledged
                )
            )
        }
    }
}
