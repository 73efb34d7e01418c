/*
 * Signs a courier in and decides where the app goes next. The three fields feed `submit`, which
 * checks them and then starts one login request at a time in the screen's coroutine scope. `busy`
 * locks the fields and the button while that request runs. On success the token is written to
 * private preferences. The screen then either shows the PIN invitation or calls `onLoginSuccess`
 * straight away. Every failure ends in a message in `error`, which is shown under the password
 * field.
 */
package com.m404.app.ui.livreur

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.data.api.LivreurApi
import com.m404.app.security.UpdateManager
import com.m404.app.ui.auth.FormError
import com.m404.app.ui.auth.PinInvitationDialog
import com.m404.app.ui.auth.SubmitButton
import com.m404.app.ui.components.DiscreteUpdateButton
import com.m404.shared.error.ApiException
import kotlinx.coroutines.launch

/**
 * Courier sign-in: the shop's identifier and the credentials the vendor gave. The token is kept
 * in the "livreur" preferences; then the PIN invitation may be shown, whose setup hands the
 * credentials to [onNavigateToPinSetup] instead of calling [onLoginSuccess].
 */
@Composable
fun LivreurLoginScreen(
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onNavigateToPinSetup: (String, String, String) -> Unit,
    updateManager: UpdateManager,
) {
    // Held for `getString` and `getSharedPreferences`, which run in callbacks and the coroutine,
    // where `stringResource` cannot be used.
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves composition, and that also cancels a login
    // still in flight.
    val scope = rememberCoroutineScope()
    val pinManager = MarketplaceApp.instance.pinManager
    // `rememberSaveable` keeps the shop and user names across activity recreation. The password
    // below uses plain `remember`, so it is never put into saved state and is cleared on
    // recreation.
    var shopSlug by rememberSaveable { mutableStateOf("") }
    var username by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Is true from the moment `submit` starts a request until its result has been handled; while
    // it is true, every input and the button are disabled.
    var busy by remember { mutableStateOf(false) }
    // When null, no message is shown; each new attempt clears the previous message before it
    // starts.
    var error by remember { mutableStateOf<String?>(null) }
    // When true, the PIN invitation dialog is shown over the form.
    var invite by remember { mutableStateOf(false) }

    // Each of the three choices sets `invite` to false first, so the dialog closes before
    // navigation. Setup receives the shop and user names trimmed, the same way the login sent
    // them, and the password exactly as typed.
    if (invite) {
        PinInvitationDialog(
            onSetup = { invite = false; onNavigateToPinSetup(shopSlug.trim(), username.trim(), password) },
            onLater = { invite = false; pinManager.setSkippedSetup(true); onLoginSuccess() },
            onNeverAsk = { invite = false; pinManager.setNeverAsk(true); onLoginSuccess() },
        )
    }

    // Whitespace-only shop or user names fail validation because `isBlank` is used. The password
    // is checked with `isEmpty`, so a password of spaces passes. Example: a shop of "  " shows the
    // fill-all-fields message and sends no request.
    val submit: () -> Unit = {
        if (shopSlug.isBlank() || username.isBlank() || password.isEmpty()) {
            error = context.getString(R.string.livreur_login_fill_all_fields)
        } else if (!busy) {
            // `busy` is set before `launch`, so a second tap in the same frame already sees it and
            // starts no second request.
            busy = true
            error = null
            // This coroutine also reads the text states directly; they cannot change meanwhile
            // because the fields are disabled.
            scope.launch {
                // Each attempt builds a new `LivreurApi` on the app's shared HTTP client. The
                // result is handled through `onSuccess`/`onFailure`.
                LivreurApi(MarketplaceApp.instance.httpClient).login(shopSlug.trim(), username.trim(), password)
                    .onSuccess { auth ->
                        if (auth.success && auth.token != null) {
                            // The token is stored only when `success` is true and `token` is
                            // non-null; `apply()` writes it in the background.
                            context.getSharedPreferences("livreur", Context.MODE_PRIVATE).edit()
                                .putString("token", auth.token).apply()
                            // The invitation appears only when no PIN is enabled and the never-ask
                            // flag is unset. In that case `onLoginSuccess` waits for a choice in
                            // the dialog; otherwise navigation happens at once.
                            if (!pinManager.isPinEnabled() && !pinManager.hasNeverAskFlag()) invite = true
                            else onLoginSuccess()
                        } else {
                            // This branch is also reached when `success` is true but no token came
                            // back. The server's own error text is preferred over the generic
                            // message.
                            error = auth.error ?: context.getString(R.string.livreur_login_invalid_credentials)
                        }
                    }
                    .onFailure {
                        // Only an `ApiException` with code 401 counts as bad credentials. Any
                        // other failure, including exceptions that are not `ApiException`, shows
                        // the connection error.
                        error = context.getString(
                            if ((it as? ApiException)?.code == 401) R.string.livreur_login_invalid_credentials
                            else R.string.livreur_login_connection_error
                        )
                    }
                // This runs after both branches, so the form unlocks only once the result is
                // handled. If the scope is cancelled first, it never runs.
                busy = false
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The back button and the update button sit on the Box, outside the scrolling column,
            // so they stay pinned at the top corners.
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopStart).statusBarsPadding()) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            DiscreteUpdateButton(
                updateManager = updateManager,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(8.dp),
            )
            // `imePadding` comes before `verticalScroll`, so the keyboard shrinks the scroll
            // viewport and the lower fields can be scrolled into view above it. The padding after
            // the scroll moves with the content.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 32.dp, vertical = 48.dp),
            ) {
                Text(
                    text = stringResource(R.string.livreur_login_header),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.livreur_login_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(24.dp))
                OutlinedTextField(
                    value = shopSlug,
                    onValueChange = { shopSlug = it },
                    label = { Text(stringResource(R.string.livreur_login_shop_id)) },
                    placeholder = { Text(stringResource(R.string.livreur_login_shop_id_hint)) },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it },
                    label = { Text(stringResource(R.string.livreur_login_username)) },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text(stringResource(R.string.livreur_login_password)) },
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The error sits between the password field and the button and takes no space when
                // null.
                error?.let { FormError(it, 12.dp) }
                Spacer(modifier = Modifier.height(20.dp))
                // `busy` drives both the button's busy look and its disabled state, which backs up
                // the `busy` check inside `submit`.
                SubmitButton(
                    text = stringResource(R.string.livreur_login_button),
                    busyText = null,
                    busy = busy,
                    enabled = !busy,
                    onClick = submit,
                )
            }
        }
    }
}
