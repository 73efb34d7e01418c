package com.m404.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenu
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.data.local.SwipeActionType

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagingSettingsScreen(
    onBack: () -> Unit,
    model: MessagingSettingsViewModel = viewModel(),
) {
    // Every control reads from this one state and writes back only through model setters. A toggle
    // moves only once the model emits the new state.
    val state by model.state.collectAsState()

    // Inside the content Column, the Scaffold padding comes before verticalScroll and the 16dp
    // padding comes after it. The bar insets stay fixed outside the scrolled area, while the 16dp
    // margin scrolls with the cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.messaging_settings_title)) },
                navigationIcon = { TopBarNavigationIcon(onNavigateUp = onBack) },
                colors =
                    TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
            )
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // ── Chat List ────────────────────────────────────────────────────
            SettingsCard {
                SectionLabel(stringResource(R.string.messaging_settings_chat_list))
                Spacer(Modifier.height(12.dp))

                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_show_unread_badge),
                    subtitle = stringResource(R.string.messaging_settings_show_unread_badge_desc),
                    checked = state.showUnreadBadge,
                    onCheckedChange = { model.setShowUnreadBadge(it) },
                )

                Spacer(Modifier.height(12.dp))

                SettingsDropdown(
                    label = stringResource(R.string.messaging_settings_default_sort),
                    selectedLabel = if (state.defaultSort == "recent") stringResource(R.string.messaging_settings_sort_recent) else state.defaultSort,
                    options =
                        listOf(
                            "recent" to stringResource(R.string.messaging_settings_sort_recent),
                        ),
                    onSelected = { model.setDefaultSort(it) },
                )

                Spacer(Modifier.height(12.dp))

                // The keys in this list and the branches in filterLabel have to stay in step. A
                // key missing from filterLabel shows the "all" label even though a different
                // filter is stored.
                SettingsDropdown(
                    label = stringResource(R.string.messaging_settings_default_filter),
                    selectedLabel = filterLabel(state.defaultFilter),
                    options =
                        listOf(
                            "all" to stringResource(R.string.all),
                            "unread" to stringResource(R.string.messaging_filter_unread),
                            "e2e" to "E2E",
                            "pinned" to stringResource(R.string.messaging_filter_pinned),
                            "groups" to stringResource(R.string.messaging_filter_groups),
                        ),
                    onSelected = { model.setDefaultFilter(it) },
                )

                Spacer(Modifier.height(12.dp))

                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_custom_list_details),
                    subtitle = stringResource(R.string.messaging_settings_custom_list_details_desc),
                    checked = state.hasCustomListDetails,
                    onCheckedChange = { model.setCustomListDetails(it) },
                )

                // The text field is shown only while the toggle is on. Turning the toggle off does
                // not clear listDetails here, so the earlier text comes back when it is turned on
                // again.
                if (state.hasCustomListDetails) {
                    Spacer(Modifier.height(8.dp))

                    OutlinedTextField(
                        value = state.listDetails,
                        onValueChange = { model.setListDetails(it) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.messaging_settings_list_details)) },
                        singleLine = true,
                    )
                }
            }

            // ── Visible Sections ─────────────────────────────────────────────
            SettingsCard {
                // This heading is built inline rather than with SectionLabel, and it is followed
                // by an 8dp gap instead of the 12dp used after other section labels.
                Text(
                    text = stringResource(R.string.messaging_settings_visible_sections),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(8.dp))

                // The rows in this card sit directly under each other with no Spacer between them,
                // unlike the other cards, which put 12dp between rows.
                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_show_labels_row),
                    subtitle = stringResource(R.string.messaging_settings_show_labels_row_desc),
                    checked = state.showLabelsRow,
                    onCheckedChange = { model.setShowLabelsRow(it) },
                )
                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_show_pinned),
                    subtitle = stringResource(R.string.messaging_settings_show_pinned_desc),
                    checked = state.showPinnedChats,
                    onCheckedChange = { model.setShowPinnedChats(it) },
                )
                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_show_highlighted),
                    subtitle = stringResource(R.string.messaging_settings_show_highlighted_desc),
                    checked = state.showHighlightedChats,
                    onCheckedChange = { model.setShowHighlightedChats(it) },
                )
                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_show_all_chats),
                    subtitle = stringResource(R.string.messaging_settings_show_all_chats_desc),
                    checked = state.showAllChats,
                    onCheckedChange = { model.setShowAllChats(it) },
                )
            }

            // ── Swipe Actions ────────────────────────────────────────────────
            SettingsCard {
                SectionLabel(stringResource(R.string.messaging_settings_swipe_actions))
                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.messaging_settings_swipe_actions_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))

                SwipeActionDropdown(
                    label = stringResource(R.string.messaging_settings_swipe_left),
                    selectedAction = state.swipeLeftAction,
                    onActionSelected = { model.setSwipeLeftAction(it) },
                )

                Spacer(Modifier.height(12.dp))

                SwipeActionDropdown(
                    label = stringResource(R.string.messaging_settings_swipe_right),
                    selectedAction = state.swipeRightAction,
                    onActionSelected = { model.setSwipeRightAction(it) },
                )
            }

            // ── Conversation Detail ──────────────────────────────────────────
            SettingsCard {
                SectionLabel(stringResource(R.string.messaging_settings_detail))
                Spacer(Modifier.height(12.dp))

                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_media_preview),
                    subtitle = stringResource(R.string.messaging_settings_media_preview_desc),
                    checked = state.showMediaImagePreview,
                    onCheckedChange = { model.setShowMediaImagePreview(it) },
                )

                Spacer(Modifier.height(12.dp))

                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_show_e2e),
                    subtitle = stringResource(R.string.messaging_settings_show_e2e_desc),
                    checked = state.showE2eChip,
                    onCheckedChange = { model.setShowE2eChip(it) },
                )

                Spacer(Modifier.height(12.dp))

                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_show_labels),
                    subtitle = stringResource(R.string.messaging_settings_show_labels_desc),
                    checked = state.showLabelIcons,
                    onCheckedChange = { model.setShowLabelIcons(it) },
                )

                Spacer(Modifier.height(12.dp))

                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_compact_messages),
                    subtitle = stringResource(R.string.messaging_settings_compact_messages_desc),
                    checked = state.compactMessages,
                    onCheckedChange = { model.setCompactMessages(it) },
                )
            }

            // ── Notifications ────────────────────────────────────────────────
            SettingsCard {
                SectionLabel(stringResource(R.string.messaging_settings_notifications))
                Spacer(Modifier.height(12.dp))

                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_notifications_enabled),
                    subtitle = stringResource(R.string.messaging_settings_notifications_enabled_desc),
                    checked = state.notificationsEnabled,
                    onCheckedChange = { model.setNotificationsEnabled(it) },
                )

                Spacer(Modifier.height(12.dp))

                // This row is disabled while notifications are off. The switch still shows the
                // stored sound setting, and it is not changed when notifications are turned off.
                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_sound),
                    subtitle = stringResource(R.string.messaging_settings_sound_desc),
                    checked = state.messageSoundEnabled,
                    onCheckedChange = { model.setMessageSoundEnabled(it) },
                    enabled = state.notificationsEnabled,
                )

                Spacer(Modifier.height(12.dp))

                // Like sound, vibrate is disabled rather than hidden or reset while notifications
                // are off.
                SettingsToggleRow(
                    label = stringResource(R.string.messaging_settings_vibrate),
                    subtitle = stringResource(R.string.messaging_settings_vibrate_desc),
                    checked = state.messageVibrateEnabled,
                    onCheckedChange = { model.setMessageVibrateEnabled(it) },
                    enabled = state.notificationsEnabled,
                )

                Spacer(Modifier.height(12.dp))

                // Only "high", "low" and "min" get their own label. Every other value, including
                // an unknown or empty one, shows as "default", which matches the "default" option.
                SettingsDropdown(
                    label = stringResource(R.string.messaging_settings_priority),
                    selectedLabel =
                        when (state.messageNotificationPriority) {
                            "high" -> stringResource(R.string.messaging_settings_priority_high)
                            "low" -> stringResource(R.string.messaging_settings_priority_low)
                            "min" -> stringResource(R.string.messaging_settings_priority_min)
                            else -> stringResource(R.string.messaging_settings_priority_default)
                        },
                    options =
                        listOf(
                            "high" to stringResource(R.string.messaging_settings_priority_high),
                            "default" to stringResource(R.string.messaging_settings_priority_default),
                            "low" to stringResource(R.string.messaging_settings_priority_low),
                            "min" to stringResource(R.string.messaging_settings_priority_min),
                        ),
                    onSelected = { model.setMessageNotificationPriority(it) },
                )
            }

            // ── Ringtone ─────────────────────────────────────────────────────
            SettingsCard {
                SectionLabel(stringResource(R.string.ringtone_title))
                Spacer(Modifier.height(12.dp))

                SettingsNavRow(
                    label = stringResource(R.string.ringtone_settings_preview_sound),
                    subtitle = stringResource(R.string.ringtone_settings_preview_sound_desc),
                    checked = state.hasCustomRingtone,
                    onCheckedChange = { model.setCustomRingtone(it) },
                    onClick = { model.openRingtoneSettings() },
                )
            }

            // This adds to the Column spacing instead of replacing it. spacedBy puts 16dp before
            // this spacer, the spacer adds 16dp, and the inner padding adds 16dp, for 48dp below
            // the last card.
            Spacer(Modifier.height(16.dp))
        }
    }
}

// ─── Composable Helpers ────────────────────────────────────────────────

@Composable
private fun SettingsCard(content: @Composable () -> Unit) {
    // SettingsCard adds no spacing between children. Every caller puts in its own Spacers, which
    // is why gaps differ from card to card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
        ) {
            content()
        }
    }
}

/**
 * enabled greys out the text and stops the switch from taking input, but the checked value stays
 * visible. Label alpha drops from 1.0 to 0.5, and subtitle alpha drops from 0.6 to 0.35.
 */
@Composable
private fun SettingsToggleRow(
    label: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the switch does not need. Long labels then wrap
        // instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color =
                    if (enabled) {
                        MaterialTheme.colorScheme.onSurface
                    } else {
                        MaterialTheme.colorScheme.onSurface
                            .copy(
                                alpha = 0.5f,
                            )
                    },
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = subtitle,
                color =
                    if (enabled) {
                        MaterialTheme.colorScheme.onSurface
                            .copy(
                                alpha = 0.6f,
                            )
                    } else {
                        MaterialTheme.colorScheme.onSurface
                            .copy(
                                alpha = 0.35f,
                            )
                    },
                fontSize = 12.sp,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Only the checked track colour is overridden. The thumb and the unchecked and disabled
        // colours keep the SwitchDefaults values.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors =
                SwitchDefaults.colors(
                    checkedTrackColor = MaterialTheme.colorScheme.primary,
                ),
        )
    }
}

/**
 * The caller passes selectedLabel separately instead of the list working it out from options. A
 * stored value that matches no option still shows whatever label the caller picks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> SettingsDropdown(
    label: String,
    selectedLabel: String,
    options: List<Pair<T, String>>,
    onSelected: (T) -> Unit,
) {
    // Each dropdown keeps its own expanded flag, so opening one menu does not affect the others.
    // Plain remember does not keep the menu open across a configuration change.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // The field is read-only, and onValueChange does nothing. With PrimaryNotEditable as the
        // anchor, tapping it opens the menu without raising a keyboard.
        OutlinedTextField(
            value = selectedLabel,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            singleLine = true,
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // onSelected runs before the menu closes. The field label changes only when the new
            // state arrives through selectedLabel, not from this click.
            options.forEach { (value, optionLabel) ->
                DropdownMenuItem(
                    text = { Text(optionLabel) },
                    onClick = {
                        onSelected(value)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * Any unknown or empty filter key falls back to the "all" label, so the field never shows blank.
 * "E2E" is a literal here and in the options list, not a string resource, so it does not change
 * with the locale.
 */
@Composable
private fun filterLabel(filter: String): String =
    when (filter) {
        "unread" -> stringResource(R.string.messaging_filter_unread)
        "e2e" ->
            "E2E"
        "pinned" -> stringResource(R.string.messaging_filter_pinned)
        "groups" -> stringResource(R.string.messaging_filter_groups)
        else -> stringResource(R.string.all)
    }

// ─── Swipe Action Dropdown ────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeActionDropdown(
    label: String,
    selectedAction: SwipeActionType,
    onActionSelected: (SwipeActionType) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // The menu lists every SwipeActionType constant in declaration order. A new constant shows up
    // here automatically, but swipeActionLabel and swipeActionVisuals are exhaustive when
    // expressions, so each needs a new branch before this compiles.
    val options = SwipeActionType.entries

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // The leading icon follows the selected action only. NONE returns no visuals, so no icon
        // is drawn and the field stays the same size.
        OutlinedTextField(
            value = swipeActionLabel(selectedAction),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(label) },
            leadingIcon = {
                val action = swipeActionVisuals(selectedAction)
                if (action != null) {
                    Icon(
                        action.icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = action.color,
                    )
                }
            },
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            singleLine = true,
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Menu items show only the text label. The icon and colour appear only on the field
            // for the current choice.
            options.forEach { actionType ->
                DropdownMenuItem(
                    text = { Text(swipeActionLabel(actionType)) },
                    onClick = {
                        onActionSelected(actionType)
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
private fun swipeActionVisuals(actionType: SwipeActionType): SwipeVisuals? =
    when (actionType) {
        // null means no icon and no tint. Callers must handle the null case rather than expect
        // visuals for every action.
        SwipeActionType.NONE -> null
        SwipeActionType.ARCHIVE ->
            SwipeVisuals(
                icon = Icons.Default.Archive,
                color = MaterialTheme.colorScheme.primary,
            )
        // MUTE and DELETE both use the error colour, so they are told apart by icon alone.
        SwipeActionType.MUTE ->
            SwipeVisuals(
                icon = Icons.Default.NotificationsOff,
                color = MaterialTheme.colorScheme.error,
            )
        SwipeActionType.PIN ->
            SwipeVisuals(
                icon = Icons.Default.PushPin,
                color = MaterialTheme.colorScheme.tertiary,
            )
        SwipeActionType.LABEL ->
            SwipeVisuals(
                icon = Icons.AutoMirrored.Filled.Label,
                color = MaterialTheme.colorScheme.secondary,
            )
        SwipeActionType.DELETE ->
            SwipeVisuals(
                icon = Icons.Default.Delete,
                color = MaterialTheme.colorScheme.error,
            )
    }

/**
 * This has a branch for every constant, so the field and the menu never show an empty label for a
 * valid action.
 */
@Composable
private fun swipeActionLabel(actionType: SwipeActionType): String =
    when (actionType) {
        SwipeActionType.NONE -> stringResource(R.string.messaging_settings_action_none)
        SwipeActionType.ARCHIVE -> stringResource(R.string.messaging_settings_action_archive)
        SwipeActionType.MUTE -> stringResource(R.string.messaging_settings_action_mute)
        SwipeActionType.PIN -> stringResource(R.string.messaging_settings_action_pin)
        SwipeActionType.LABEL -> stringResource(R.string.messaging_settings_action_label)
        SwipeActionType.DELETE -> stringResource(R.string.messaging_settings_action_delete)
    }
