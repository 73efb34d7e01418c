package com.m404.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.data.model.PollingFrequency

/**
 * The notification settings: silent mode and the per-type toggles (kept by the push server for
 * this device), the muted conversations, and the device's own preview, quiet hours and polling.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSettingsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToMuted: () -> Unit,
    model: NotificationSettingsViewModel = viewModel(),
) {
    val state by model.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(Unit) { model.load() }
    LaunchedEffect(Unit) { model.snackbar.collect(SnackbarCollector(snackbarHostState)) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.notif_settings_title)) },
                navigationIcon = { NotificationSettingsBackButton(onNavigateBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        when (val s = state) {
            is NotificationSettingsViewModel.UiState.Loading -> Box(
                Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }
            is NotificationSettingsViewModel.UiState.Error -> Box(
                Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center,
            ) { Text(s.message) }
            is NotificationSettingsViewModel.UiState.Content -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(stringResource(R.string.notif_settings_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
                SettingsCard {
                    NotificationHeading(stringResource(R.string.notif_global_control))
                    if (s.hasSubscription) {
                        SettingsToggleRow(
                            stringResource(R.string.notif_silent_mode), stringResource(R.string.notif_silent_mode_desc),
                            s.silentMode, { model.toggleSilentMode(it) },
                        )
                    } else {
                        Text(stringResource(R.string.notif_no_subscription), color = MaterialTheme.colorScheme.error)
                    }
                }
                // The per-type settings live on the server: without a subscription, or in silent
                // mode, they cannot be changed.
                SettingsCard {
                    NotificationHeading(stringResource(R.string.notif_types_title))
                    model.getVisibleTypes(s.userRole).forEach { (section, types) ->
                        Text(
                            stringResource(section.labelResId), fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(vertical = 8.dp),
                        )
                        types.forEach { type ->
                            SettingsToggleRow(
                                stringResource(type.labelResId), stringResource(type.descResId),
                                s.typeSettings[type.key] ?: true, { model.toggleType(type.key, it) },
                                enabled = s.hasSubscription && !s.silentMode,
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                }
                SettingsCard {
                    NotificationHeading(stringResource(R.string.notif_conversations_title))
                    Column(Modifier.fillMaxWidth().clickable(onClick = onNavigateToMuted).padding(vertical = 4.dp)) {
                        Text(stringResource(R.string.notif_muted_conversations), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(
                            stringResource(R.string.notif_muted_conversations_desc), fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    SettingsToggleRow(
                        stringResource(R.string.notif_content_preview), stringResource(R.string.notif_content_preview_desc),
                        s.contentPreviewEnabled, { model.toggleContentPreview(it) },
                    )
                }
                SettingsCard {
                    NotificationHeading(stringResource(R.string.notif_quiet_hours))
                    SettingsToggleRow(
                        stringResource(R.string.notif_quiet_hours_toggle), stringResource(R.string.notif_quiet_hours_desc),
                        s.quietHoursEnabled, { model.toggleQuietHours(it) },
                    )
                    if (s.quietHoursEnabled) {
                        val hours = (0..23).map { "%02d:00".format(it) }.map { it to it }
                        Spacer(Modifier.height(12.dp))
                        SettingsDropdown(stringResource(R.string.notif_quiet_hours_start), s.quietHoursStart, hours, { model.setQuietHoursStart(it) })
                        Spacer(Modifier.height(12.dp))
                        SettingsDropdown(stringResource(R.string.notif_quiet_hours_end), s.quietHoursEnd, hours, { model.setQuietHoursEnd(it) })
                    }
                }
                SettingsCard {
                    NotificationHeading(stringResource(R.string.notif_connection_title))
                    Text(
                        stringResource(R.string.notif_polling_desc), fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                    Spacer(Modifier.height(12.dp))
                    SettingsDropdown(
                        stringResource(R.string.notif_connection_title), stringResource(s.pollingFrequency.labelResId),
                        PollingFrequency.entries.map { it to stringResource(it.labelResId) }, { model.setPollingFrequency(it) },
                    )
                }
            }
        }
    }
}

@Composable
private fun NotificationHeading(text: String) {
    Text(text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
    Spacer(Modifier.height(12.dp))
}
