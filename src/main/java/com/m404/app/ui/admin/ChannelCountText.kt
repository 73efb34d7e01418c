/*
 * Renders a lazy-list row showing how many channels the admin screen currently holds, formatted
 * through the admin_channels_count string resource.
 */
package com.m404.app.ui.admin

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

@Suppress("FunctionNaming")
internal class ChannelCountText(
    private val state: AdminChannelsViewModel.UiState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The hard cast throws ClassCastException unless state is UiState.Content, so this item
        // may only be emitted while content is loaded.
        Text(
            text = stringResource(
                id = R.string.admin_channels_count,
                formatArgs = *arrayOf(
                    (state as AdminChannelsViewModel.UiState.Content).channels.size
                )
            ),
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    }
}
