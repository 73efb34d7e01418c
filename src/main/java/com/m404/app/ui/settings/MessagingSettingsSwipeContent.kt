/*
 * Lays out the swipe-action settings section as a heading, a dimmed description and two dropdowns,
 * one per swipe direction. Each dropdown shows its current action from the shared UiState and
 * sends a selection to its own view model setter. The elements are emitted as siblings with no
 * container of their own, so the calling layout decides how they are arranged.
 */
package com.m404.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

/** Swipe actions section: heading, description and one dropdown per swipe direction. */
class MessagingSettingsSwipeContent(
    private val viewModel: MessagingSettingsViewModel,
    private val state: State<MessagingSettingsViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        Text(
            stringResource(R.string.messaging_settings_swipe_actions),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(4.dp))
        // The description uses the heading's onSurface color at 60% alpha, so it reads as
        // secondary text.
        Text(
            stringResource(R.string.messaging_settings_swipe_description),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 12.sp,
        )
        // Spacing runs 4dp between heading and description, 16dp before the first dropdown and
        // 12dp between the two dropdowns.
        Spacer(Modifier.height(16.dp))
        SwipeActionDropdown(
            stringResource(R.string.messaging_settings_right_swipe),
            state.value.rightSwipeAction,
            { viewModel.setRightSwipeAction(it) },
        )
        Spacer(Modifier.height(12.dp))
        // The left dropdown uses leftSwipeAction and setLeftSwipeAction, a separate field and
        // setter from the right one.
        SwipeActionDropdown(
            stringResource(R.string.messaging_settings_left_swipe),
            state.value.leftSwipeAction,
            { viewModel.setLeftSwipeAction(it) },
        )
    }
}
