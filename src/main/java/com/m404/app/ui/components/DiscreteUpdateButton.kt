/*
 * Tapping this icon button launches a manual update check in a coroutine tied to the composition,
 * swaps the icon for a small spinner while it runs, and starts a download through the same
 * UpdateManager only when an update is reported. The isChecking flag links the click handler and
 * the button content.
 */
package com.m404.app.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R
import com.m404.app.security.UpdateManager

import kotlinx.coroutines.launch

/**
 * A discrete "Check for update" icon button.
 *
 * Runs the check silently; if an update is found, delegates the download to UpdateManager.
 */
@Composable
fun DiscreteUpdateButton(
    updateManager: UpdateManager,
    modifier: Modifier = Modifier
) {
    // This scope is cancelled when the button leaves the composition, which also cancels a check
    // still in progress.
    val scope = rememberCoroutineScope()
    // The flag is set before the coroutine launches, so a second tap arriving before the check
    // begins is ignored.
    var isChecking by remember { mutableStateOf(false) }

    IconButton(
        onClick = {
            if (isChecking) return@IconButton
            isChecking = true
            scope.launch {
                val result = updateManager.checkForUpdateManual()
                // The flag is cleared before the download starts, so the spinner covers only the
                // check, not the download.
                isChecking = false
                if (result is UpdateManager.UpdateCheckResult.UpdateAvailable) {
                    updateManager.startDownload(result.info)
                }
                // Other results are ignored without feedback
            }
        },
        modifier = modifier.alpha(0.4f)
    ) {
        // The spinner is drawn at 16dp, slightly smaller than the 18dp icon.
        if (isChecking) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Outlined.SystemUpdateAlt,
                contentDescription = stringResource(R.string.check_for_updates),
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
