package com.m404.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AuthApi
import com.m404.shared.api.AuthException
import kotlinx.coroutines.launch

/**
 * The 2FA code of the account a duress login signed into: the login already holds the server's
 * pending 2FA session, so the code alone completes it, and the session then starts as after a
 * duress login without 2FA.
 */
@Composable
fun Duress2faScreen(onSuccess: () -> Unit, onCancel: () -> Unit) {
    val scope = rememberCoroutineScope()
    var code by remember { mutableStateOf("") }
    var isVerifying by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            TwoFactorStep(
                code = code,
                onCodeChange = { code = it.trim(); error = null },
                isVerifying = isVerifying,
                error = error,
                onVerify = {
                    isVerifying = true
                    scope.launch {
                        val app = MarketplaceApp.instance
                        AuthApi(app.httpClient).verify2fa(code).onSuccess {
                            app.uiConfigManager.markAuthenticated()
                            app.uiConfigManager.initialize()
                            app.helpManager.initialize()
                            app.uiConfigManager.startPeriodicRefresh()
                            app.pushNotificationManager.initialize()
                            onSuccess()
                        }.onFailure { e ->
                            error = (e as? AuthException)?.errorMessage ?: e.message
                            isVerifying = false
                        }
                    }
                },
                onBack = onCancel,
            )
        }
    }
}
