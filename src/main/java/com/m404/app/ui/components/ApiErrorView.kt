/*
 * Shows an error message as a full-screen Compose view with an icon, a title and an optional tip
 * that match the kind of error. ApiErrorView passes the message to classifyMessage, which checks
 * keyword groups in a fixed order and returns an ErrorCategory. The view then stacks the icon, the
 * localized title, the raw message, the tip and a retry button. Nothing is remembered between
 * compositions, so the category is worked out again from the message each time.
 */
package com.m404.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R

/**
 * A null tipRes means no tip line is drawn. The generic fallback is the only category built with
 * null.
 */
private data class ErrorCategory(
    val icon: ImageVector,
    @androidx.annotation.StringRes val titleRes: Int,
    @androidx.annotation.StringRes val tipRes: Int?,
)

// Picks an icon, title and tip by looking for keywords in the (French) error message.
private fun classifyMessage(message: String): ErrorCategory {
    /**
     * All keywords are lowercase, so lowercasing the message makes the match ignore case.
     */
    val lower = message.lowercase()
    /**
     * The first branch that matches wins, so the order decides overlaps. For example, "Connexion
     * refusée" hits "connexion" and gets the network category, though "refusé" appears in a later
     * auth branch.
     */
    return when {
        lower.containsAny("session", "autorisé", "authentification", "identifiant") ->
            ErrorCategory(Icons.Outlined.Lock, R.string.error_title_auth, R.string.error_tip_auth)
        lower.containsAny("connexion", "réseau", "tor", "joindre", "expiré", "interrompue", "contacter", "résoudre") ->
            ErrorCategory(Icons.Outlined.WifiOff, R.string.error_title_network, R.string.error_tip_network)
        // This branch is reached only when no network keyword matched. It catches auth messages
        // such as ones containing "accès".
        lower.containsAny("session", "accès", "identifiant", "authentification", "refusé") ->
            ErrorCategory(Icons.Outlined.Lock, R.string.error_title_auth, R.string.error_tip_auth)
        lower.containsAny("trop de", "patienter") ->
            ErrorCategory(Icons.Outlined.Schedule, R.string.error_title_rate_limit, R.string.error_tip_rate_limit)
        // An empty message, or one with no keyword, falls through to the generic icon and title
        // with no tip.
        lower.containsAny("serveur", "maintenance") ->
            ErrorCategory(Icons.Outlined.Dns, R.string.error_title_server, R.string.error_tip_server)
        else ->
            ErrorCategory(Icons.Outlined.ErrorOutline, R.string.error_title_generic, null)
    }
}

/**
 * This is a plain substring test that is case-sensitive. It depends on the caller passing an
 * already lowercased string.
 */
private fun String.containsAny(vararg keywords: String) =
    keywords.any { this.contains(it) }

@Composable
fun ApiErrorView(
    message: String,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Classification runs on every recomposition of this view.
    val category = classifyMessage(message)

    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // The icon has a null contentDescription because the title text below it gives the
            // same meaning.
            Icon(
                imageVector = category.icon,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(category.titleRes),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            // The raw message appears under the localized title, so the specific detail stays
            // visible.
            Text(
                text = message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            // The smart cast to a non-null Int lets stringResource take tipRes directly.
            if (category.tipRes != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(category.tipRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // The retry button is drawn only when a callback is given.
            if (onRetry != null) {
                Spacer(Modifier.height(20.dp))
                TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
            }
        }
    }
}
