/*
 * Shows the group settings error message in the theme's error colour as one lazy list item,
 * reading the shared error state on each recomposition.
 */
package com.m404.app.ui.groups

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders the current (non-null) error message of the group settings screen.
 */
internal class GroupSettingsErrorItem(
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The !! throws when the value is null, so this item may only be added to the list while
        // an error message is set.
        Text(
            errorState.value!!,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            MaterialTheme.colorScheme.error,
            fontSize = 13.sp,
        )
    }
}
