package com.m404.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * RowScope receiver matches Material3 button content slots; half-alpha onSurface keeps Skip
 * visually secondary.
 */
private val skipButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboarding_skip), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
}
