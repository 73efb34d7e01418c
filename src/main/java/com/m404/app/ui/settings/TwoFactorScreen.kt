package com.m404.app.ui.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet

/** 2FA settings: status, setup (secret, otpauth link, first code), backup codes, disable. */
@Composable
fun TwoFactorScreen(
    onBack: () -> Unit,
    model: TwoFactorViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { model.load() }
    val state by model.state.collectAsState()
    val showHelp = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.twofactor_title)) },
                navigationIcon = { BackIconContent(onBack) },
                actions = { HelpTopBarAction(showHelp) },
            )
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            AnimatedContent(targetState = state, contentKey = { (it as? TwoFactorViewModel.UiState.Content)?.step ?: it::class }, label = "twoFactor") {
                TwoFactorAnimatedContent(model, clipboard, context, it)
            }
        }
    }

    if (showHelp.value) {
        HelpBottomSheet("settings/2fa") { showHelp.value = false }
    }
}
