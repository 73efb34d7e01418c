package com.m404.app.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.m404.app.R
import com.m404.app.ui.components.ErrorStateView

/**
 * Shown when a sign-in started from the duress PIN fails: the server is reported as unreachable.
 * Retry and the system Back both call [onBack], which opens the login screen.
 */
@Composable
fun ServiceUnavailableScreen(
    onBack: () -> Unit,
) {
    BackHandler(onBack = onBack)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        ErrorStateView(
            title = stringResource(R.string.error_server_title),
            message = stringResource(R.string.error_server_desc),
            icon = Icons.Outlined.Dns,
            actionLabel = stringResource(R.string.retry),
            onActionClick = onBack,
        )
    }
}
