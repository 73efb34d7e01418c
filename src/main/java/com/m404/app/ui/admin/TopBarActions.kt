/*
 * Draws the top bar's save action: nothing when there are no unsaved changes, otherwise a button
 * whose click calls the view model's save. While a save is running, the button is disabled and a
 * small spinner takes the place of the save icon.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/** Save button shown in the top bar when there are unsaved changes. */
internal class TopBarActions(
    private val hasChanges: Boolean,
    private val viewModel: AdminFeaturedProductsViewModel,
    private val isSaving: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // With no changes nothing is emitted, so the slot stays empty even if isSaving is true.
        if (hasChanges) {
            IconButton(
                onClick = { viewModel.save() },
                enabled = !isSaving,
            ) {
                // The 20dp spinner with a 2dp stroke fills the spot where the icon would sit.
                // Because the button is disabled during this state, another save cannot be clicked
                // mid-save.
                if (isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Filled.Save,
                        contentDescription = stringResource(R.string.save),
                    )
                }
            }
        }
    }
}
