/*
 * Renders a lazy-list row of three StatsCards showing the total, active and inactive channel
 * counts from a loaded UiState.Content. Each card gets an equal share of the row width.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

@Suppress("FunctionNaming")
internal class ChannelStatsRow(
    private val state: AdminChannelsViewModel.UiState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Throws ClassCastException for any state other than Content, so this row must only be
        // added after content has loaded.
        val content = state as AdminChannelsViewModel.UiState.Content
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each card has weight 1f, so the width left after the two 8 dp gaps is split into
            // thirds; a 316 dp row gives each card 100 dp.
            StatsCard(
                label = stringResource(id = R.string.admin_channels_total),
                value = content.counts.total,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(weight = 1f)
            )
            // The active card uses a fixed ARGB Color literal rather than a theme color, so it
            // does not follow theme changes like the other two cards.
            StatsCard(
                label = stringResource(id = R.string.admin_channels_active),
                value = content.counts.active,
                color = Color(color = 4279286145L),
                modifier = Modifier.weight(weight = 1f)
            )
            StatsCard(
                label = stringResource(id = R.string.admin_channels_inactive),
                value = content.counts.inactive,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(weight = 1f)
            )
        }
    }
}
