/*
 * Builds the messaging settings screen as a scrolling column of cards whose controls read one
 * state snapshot from the view model and write each change back through a matching setter. Data
 * moves one way: the view model's state is collected, each control shows the current value, and a
 * user choice calls a model setter whose new state recomposes the screen. Enum settings use
 * SettingsDropdown with a map from each enum value to a localized label, on/off settings use
 * SettingsToggleRow, and swipe actions use SwipeActionDropdown, which takes its text and icon from
 * swipeActionLabel and swipeActionVisuals. The helpers are internal, so other code in the module
 * can call them too.
 */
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
import com.m404.app.data.local.AvatarTapAction
import com.m404.app.data.local.ListDensity
import com.m404.app.data.local.MediaAutoDownload
import com.m404.app.data.local.SwipeActionType
import com.m404.app.data.local.UnreadBadgeStyle

/**
 * Renders every messaging setting from the model's current state and routes each edit to the
 * matching model setter. The caller supplies onBack, and the model defaults to the view model
 * scoped to the current owner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagingSettingsScreen(
    onBack: () -> Unit,
    model: MessagingSettingsViewModel = viewModel(),
) {
    // The State object itself, not just its value, is handed to the section helpers below, so they
    // can read it on their own.
    val state = model.state.collectAsState()
    // Reading the value here subscribes this whole composable, so any change to any setting
    // recomposes the full screen.
    val s = state.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_messaging_title)) },
                navigationIcon = { MessagingSettingsBackButtonContent(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Swipe and confirmation settings share one card, and each helper returns a composable
            // that is called right away with the model and the shared state.
            SettingsCard {
                MessagingSettingsSwipeContent(model, state)()
                Spacer(Modifier.height(12.dp))
                MessagingSettingsConfirmationContent(model, state)()
            }
            SettingsCard {
                Text(
                    stringResource(R.string.messaging_settings_appearance_title),
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(16.dp))
                // getValue needs an entry for every value the state can hold; a value missing from
                // this map throws instead of showing a label.
                val avatarLabels = mapOf(
                    AvatarTapAction.OPEN_PROFILE to stringResource(R.string.messaging_settings_avatar_tap_profile),
                    AvatarTapAction.OPEN_CONVERSATION to stringResource(R.string.messaging_settings_avatar_tap_conversation),
                )
                // The label shown is looked up from the current state, while the options list
                // comes from the same map in insertion order, so the menu order matches the map's
                // order.
                SettingsDropdown(
                    stringResource(R.string.messaging_settings_avatar_tap), avatarLabels.getValue(s.avatarTapAction),
                    avatarLabels.toList(), { model.setAvatarTapAction(it) },
                )
                Spacer(Modifier.height(12.dp))
                val densityLabels = mapOf(
                    ListDensity.COMPACT to stringResource(R.string.messaging_settings_density_compact),
                    ListDensity.NORMAL to stringResource(R.string.messaging_settings_density_normal),
                    ListDensity.COMFORTABLE to stringResource(R.string.messaging_settings_density_comfortable),
                )
                SettingsDropdown(
                    stringResource(R.string.messaging_settings_density), densityLabels.getValue(s.listDensity),
                    densityLabels.toList(), { model.setListDensity(it) },
                )
                Spacer(Modifier.height(12.dp))
                SettingsToggleRow(
                    stringResource(R.string.messaging_settings_show_subtitle), stringResource(R.string.messaging_settings_show_subtitle_desc),
                    s.showSubtitle, { model.setShowSubtitle(it) },
                )
                // The line count matters only while the subtitle shows.
                if (s.showSubtitle) {
                    Spacer(Modifier.height(12.dp))
                    // The shown value is the raw count as text, so a count of 2 shows "2"; only 1
                    // and 2 can be picked here.
                    SettingsDropdown(
                        stringResource(R.string.messaging_settings_subtitle_lines), s.subtitleLineCount.toString(),
                        listOf(1 to "1", 2 to "2"), { model.setSubtitleLineCount(it) },
                    )
                }
                Spacer(Modifier.height(12.dp))
                SettingsToggleRow(
                    stringResource(R.string.messaging_settings_online_indicator), stringResource(R.string.messaging_settings_online_indicator_desc),
                    s.showOnlineIndicator, { model.setShowOnlineIndicator(it) },
                )
                Spacer(Modifier.height(12.dp))
                val badgeLabels = mapOf(
                    UnreadBadgeStyle.NUMERIC to stringResource(R.string.messaging_settings_badge_numeric),
                    UnreadBadgeStyle.DOT to stringResource(R.string.messaging_settings_badge_dot),
                    UnreadBadgeStyle.HIDDEN to stringResource(R.string.messaging_settings_badge_hidden),
                )
                SettingsDropdown(
                    stringResource(R.string.messaging_settings_unread_badge), badgeLabels.getValue(s.unreadBadgeStyle),
                    badgeLabels.toList(), { model.setUnreadBadgeStyle(it) },
                )
            }
            // The sort/archive section and the privacy section below get the model and the State
            // object, not the unwrapped snapshot.
            SettingsCard { MessagingSortAndArchiveSection(model, state) }
            SettingsCard {
                Text(
                    stringResource(R.string.messaging_settings_behavior_title),
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(16.dp))
                SettingsToggleRow(
                    stringResource(R.string.messaging_settings_auto_mark_read), stringResource(R.string.messaging_settings_auto_mark_read_desc),
                    s.autoMarkAsRead, { model.setAutoMarkAsRead(it) },
                )
                Spacer(Modifier.height(12.dp))
                val mediaLabels = mapOf(
                    MediaAutoDownload.ALWAYS to stringResource(R.string.messaging_settings_media_always),
                    MediaAutoDownload.NEVER to stringResource(R.string.messaging_settings_media_never),
                )
                // Only the two media choices in this map can be picked, and the current value must
                // be one of them or getValue throws.
                SettingsDropdown(
                    stringResource(R.string.messaging_settings_media_download), mediaLabels.getValue(s.mediaAutoDownload),
                    mediaLabels.toList(), { model.setMediaAutoDownload(it) },
                )
            }
            SettingsCard { MessagingPrivacySection(model, state) }
        }
    }
}

// ─── Composable Helpers ────────────────────────────────────────────────

@Composable
internal fun SettingsCard(content: @Composable () -> Unit) {
    // Gives every settings section the same full-width rounded card with a faint outline, and
    // stacks its content in a padded column.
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
 * A title and description on the left with a switch on the right. When enabled is false the switch
 * is disabled and the text dims: the title goes from full to 0.5 alpha and the description from
 * 0.6 to 0.35.
 */
@Composable
internal fun SettingsToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the text take all width the spacer and switch leave, which keeps the
        // switch at the right edge even with long text.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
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
                text = description,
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
        // The switch holds no state of its own; it shows checked and reports taps through
        // onCheckedChange, so the caller must update checked for the switch to move.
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
 * A read-only field that opens a menu of labelled options of any type T. The caller passes the
 * selected label apart from the options, so the field shows whatever text it is given even if that
 * text matches no option.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> SettingsDropdown(
    label: String,
    selectedLabel: String,
    options: List<Pair<T, String>>,
    onSelected: (T) -> Unit,
) {
    // Only the menu's open or closed state lives here; remember keeps it across recompositions of
    // this dropdown.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // onValueChange does nothing and readOnly is set, so the text can only change when the
        // caller passes a new selectedLabel.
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
            // Picking an item reports its value first and then closes the menu; the field updates
            // only after the caller's state changes and this dropdown recomposes.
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
 * Maps a filter key to display text: "e2e" returns the fixed text "E2E" instead of a string
 * resource, and any key not listed, including an empty one, falls back to the shared "all" string.
 */
@Composable
internal fun filterLabel(filter: String): String =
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
internal fun SwipeActionDropdown(
    label: String,
    selectedAction: SwipeActionType,
    onActionSelected: (SwipeActionType) -> Unit,
) {
    // Same open/close handling as SettingsDropdown, but the options and their labels come from
    // SwipeActionType itself.
    var expanded by remember { mutableStateOf(false) }
    // entries lists every action in declaration order, NONE included, so a new enum value shows up
    // in the menu without changes here.
    val options = SwipeActionType.entries

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
    ) {
        // The field's text and its leading icon both come from the selected action.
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
            // Each choice calls onActionSelected and then closes the menu; the shown value changes
            // only once the caller passes a new selectedAction.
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

/**
 * Returns the icon and tint for a swipe action, or null for NONE. Because this when is an
 * expression over an enum, a new SwipeActionType value will not compile until a branch is added
 * here.
 */
@Composable
internal fun swipeActionVisuals(actionType: SwipeActionType): SwipeVisuals? =
    when (actionType) {
        SwipeActionType.NONE -> null
        SwipeActionType.ARCHIVE ->
            SwipeVisuals(
                icon = Icons.Default.Archive,
                color = MaterialTheme.colorScheme.primary,
            )
        // MUTE and DELETE both use the error color, so they differ only by icon.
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
 * Maps each swipe action to its localized name for the field and the menu items. As in
 * swipeActionVisuals, the when must cover every enum value or it will not compile.
 */
@Composable
internal fun swipeActionLabel(actionType: SwipeActionType): String =
    when (actionType) {
        SwipeActionType.NONE -> stringResource(R.string.messaging_settings_action_none)
        SwipeActionType.ARCHIVE -> stringResource(R.string.messaging_settings_action_archive)
        SwipeActionType.MUTE -> stringResource(R.string.messaging_settings_action_mute)
        SwipeActionType.PIN -> stringResource(R.string.messaging_settings_action_pin)
        SwipeActionType.LABEL -> stringResource(R.string.messaging_settings_action_label)
        SwipeActionType.DELETE -> stringResource(R.string.messaging_settings_action_delete)
    }
