/*
 * Shows a group chat's settings screen: avatar, name and description, permissions, options, ghost
 * mode, the member list and the leave or delete actions. GroupSettingsScreen owns its state as
 * MutableState objects and passes those objects to top-level helpers such as refreshData,
 * addMember, removeMember and deleteGroup. Whatever those helpers store is recomposed into the UI.
 * Loading runs refreshData once per group id, and a spinner shows until its job finishes. A new
 * avatar goes from the image picker to the crop activity, then to the upload, and only its URL is
 * copied into the local thread. Member changes call the API and then reload through refreshData.
 * The composables below the screen keep only local text or expand state and report edits through
 * callbacks.
 */
package com.m404.app.ui.groups

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.material3.Surface
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.m404.shared.model.UpdateThreadSettingsRequest
import com.m404.shared.model.UserSearchItem
import kotlinx.coroutines.delay
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.crop.CropActivity
import com.m404.app.crop.CropConfig
import com.m404.app.data.api.ThreadApi
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadMemberDto
import kotlinx.coroutines.launch

/**
 * Настройки группы.
 * Экран: шапка с названием и аватаром, основные настройки, разрешения, участники.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupSettingsScreen(
    conversationId: String,
    onBack: () -> Unit,
    onLeft: () -> Unit = {}
) {
    // The conversation id is used directly as the group id for every API call on this screen.
    val groupId = conversationId
    val scope = rememberCoroutineScope()
    // Remembered so one ThreadApi instance lives for as long as this screen stays in composition,
    // instead of being rebuilt on each recomposition.
    val api = remember { ThreadApi(MarketplaceApp.getInstance().httpClient, MarketplaceApp.getInstance().apiCacheManager) }
    
    // Most states are kept as MutableState objects and also delegated with "by". The delegate
    // gives short local reads and writes. The object can be handed to top-level helpers, which
    // update the same state the UI reads.
    val threadState = remember { mutableStateOf<ThreadDto?>(null) }
    var thread by threadState
    val membersState = remember { mutableStateOf<List<ThreadMemberDto>>(emptyList()) }
    var members by membersState
    var isLoading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Has no local delegate. It is only passed on to refreshData, addMember and GhostModeItem.
    val myGhostStatusState = remember { mutableStateOf(false) }
    val showHelpState = remember { mutableStateOf(false) }
    var showHelp by showHelpState
    val showDeleteDialogState = remember { mutableStateOf(false) }
    var showDeleteDialog by showDeleteDialogState
    val showUserSearchDialogState = remember { mutableStateOf(false) }
    var showUserSearchDialog by showUserSearchDialogState
    var showAvatarOptions by remember { mutableStateOf(false) }
    var isUploadingAvatar by remember { mutableStateOf(false) }
    
    val editingNameState = remember { mutableStateOf(false) }
    val editingDescriptionState = remember { mutableStateOf(false) }
    val nameInputState = remember { mutableStateOf("") }
    val descriptionInputState = remember { mutableStateOf("") }
    
    val context = LocalContext.current
    // Falls back to an empty string when the UI config or its user is not yet available. The value
    // is compared with member ids to mark the current user's own row.
    val userId = MarketplaceApp.getInstance().uiConfigManager.config.value?.user?.id ?: ""

    // This is the second step of the avatar change. It receives the cropped image from
    // CropActivity, reads its bytes and uploads them. Anything other than RESULT_OK, such as a
    // cancelled crop, is ignored.
    val cropLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // A missing "result_uri" extra ends the callback before the spinner is turned on, so
            // no upload starts.
            val resultUri = result.data?.getParcelableExtra<Uri>("result_uri") ?: return@rememberLauncherForActivityResult
            // Set before the coroutine starts so the avatar spot shows a spinner at once. The
            // finally block clears it even when reading or uploading fails.
            isUploadingAvatar = true
            scope.launch {
                try {
                    // A null stream skips the upload silently, and the spinner is still cleared by
                    // the finally block.
                    val bytes = context.contentResolver.openInputStream(resultUri)?.use { input -> input.readBytes() }
                    if (bytes != null) {
                        // On success only avatarUrl is taken from the returned thread, and the
                        // other local fields are kept. If the local thread is still null it stays
                        // null. On failure the message, or a generic string, becomes the error
                        // shown below the info section.
                        api.uploadGroupAvatar(groupId, bytes, "avatar.jpg", "image/jpeg").onSuccess { resp ->
                            thread = thread?.copy(avatarUrl = resp.thread.avatarUrl)
                        }.onFailure { error = it.message ?: context.getString(R.string.group_settings_error) }
                    }
                } finally { isUploadingAvatar = false }
            }
        }
    }

    // This is the first step of the avatar change. A picked image is sent to CropActivity with the
    // group-avatar crop config. A null uri, meaning the picker was closed, starts nothing.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { cropLauncher.launch(CropActivity.createIntent(context, it, CropConfig.GroupAvatar)) }
    }

    // Загружает группу и участников в корутине экрана
    fun refreshData() = com.m404.app.ui.groups.refreshData(scope, api, groupId, threadState, nameInputState, descriptionInputState, context, errorState, membersState, userId, myGhostStatusState)

    // Keyed on groupId, so it runs again only when the group changes. It waits on the job returned
    // by refreshData, so the spinner stays up until the group and its members have loaded.
    LaunchedEffect(groupId) {
        isLoading = true
        refreshData().join()
        isLoading = false
    }

    // The dialog is hidden before the delete coroutine starts. A second tap cannot confirm twice
    // while the request is running.
    if (showDeleteDialog) {
        ConfirmDialog(
            title = stringResource(R.string.group_settings_delete_group),
            message = stringResource(R.string.group_settings_irreversible),
            confirmButtonText = stringResource(R.string.delete),
            isDestructive = true,
            onConfirm = {
                showDeleteDialog = false
                scope.launch { deleteGroup(api, groupId, onLeft, context, errorState) }
            },
            onDismiss = { showDeleteDialog = false }
        )
    }

    // Members already in the group are passed as excluded ids so they do not appear in the search
    // results.
    if (showUserSearchDialog) {
        UserSearchDialog(
            onDismiss = { showUserSearchDialog = false },
            onUserSelected = { user -> scope.launch { addMember(scope, api, groupId, user, threadState, nameInputState, descriptionInputState, context, errorState, membersState, userId, myGhostStatusState) } },
            excludeIds = members.map { it.userId }.toSet()
        )
    }

    // The sheet closes itself before each action runs. For "change", the picker is launched as it
    // closes.
    if (showAvatarOptions) {
        ModalBottomSheet(onDismissRequest = { showAvatarOptions = false }) {
            Column(Modifier.fillMaxWidth().padding(bottom = 32.dp)) {
                TextButton(onClick = { showAvatarOptions = false; imagePickerLauncher.launch("image/*") }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text(stringResource(R.string.group_settings_change_avatar)) }
                // "Delete avatar" is offered only while the thread has an avatar URL.
                if (thread?.avatarUrl != null) {
                    TextButton(onClick = {
                        showAvatarOptions = false
                        isUploadingAvatar = true
                        scope.launch {
                            try {
                                // On success the avatar URL is cleared locally without reloading
                                // the group. On failure the error message is set, and
                                // isUploadingAvatar is reset in the finally block.
                                api.removeGroupAvatar(groupId).onSuccess { thread = thread?.copy(avatarUrl = null) }.onFailure { error = it.message ?: context.getString(R.string.group_settings_error) }
                            } finally { isUploadingAvatar = false }
                        }
                    }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text(stringResource(R.string.group_settings_delete_avatar), color = MaterialTheme.colorScheme.error) }
                }
                TextButton(onClick = { showAvatarOptions = false }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { Text(stringResource(R.string.cancel)) }
            }
        }
    }

    // The help content is looked up by the screen key "groups/settings".
    if (showHelp) {
        HelpBottomSheet(screenKey = "groups/settings", onDismiss = { showHelp = false })
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_settings_info)) },
                navigationIcon = { GroupSettingsBackButton(onBack) },
                actions = { GroupSettingsHelpAction(showHelpState) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface, titleContentColor = MaterialTheme.colorScheme.onSurface)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        AnimatedContent(targetState = isLoading, transitionSpec = { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) }, modifier = Modifier.fillMaxSize().padding(padding), label = "screenState") { loading ->
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            } else if (error != null && thread == null) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(error ?: "", color = MaterialTheme.colorScheme.error) }
            } else {
                // One item holds every row, so all members are composed at once.
                LazyColumn(Modifier.fillMaxSize()) { item { val itemScope = this; Column(Modifier.fillMaxWidth()) {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        if (isUploadingAvatar) CircularProgressIndicator()
                        else IconButton(onClick = { showAvatarOptions = true }) { Icon(Icons.Default.Edit, null) }
                    }
                    SectionHeader(stringResource(R.string.group_settings_info))
                    // Saving closes the editor only on success. On failure the field stays open
                    // with the typed text, and the message shows below.
                    GroupSettingsInfoItem(scope, api, groupId, threadState, nameInputState, descriptionInputState, editingNameState, editingDescriptionState, errorState)(itemScope)
                    // Composed only while an error message is set. It reads and can clear the same
                    // errorState that the other sections write.
                    if (error != null) GroupSettingsErrorItem(errorState)(itemScope)
                    GroupSettingsPermissionsItem(scope, api, groupId, threadState, errorState)(itemScope)
                    // A missing role is passed as an empty string, which matches neither "owner"
                    // nor "admin" in the checks on this screen.
                    GroupSettingsOptionsItem(thread?.myRole ?: "", scope, api, groupId, threadState, errorState)(itemScope)
                    with(itemScope) { GhostModeItem(scope, api, groupId, context, userId, myGhostStatusState, threadState, nameInputState, descriptionInputState, errorState, membersState) }
                    // The count here is the size of the loaded member list, while GroupInfoSection
                    // shows the thread's memberCount. Both use 100 when the thread has no
                    // maxMembers.
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(stringResource(R.string.group_settings_member_count, members.size, thread?.maxMembers ?: 100), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelLarge) }
                    GroupSettingsAddMemberItem(showUserSearchDialogState)(itemScope)
                    // Each member row gets the caller's own role so MemberItem can decide which
                    // controls to show.
                    members.forEach { member -> MemberItem(dto = member, isSelf = member.userId == userId, currentRole = thread?.myRole ?: "",
                        onRemove = { scope.launch { removeMember(api, groupId, member, userId, onBack, membersState, context, errorState); if (membersState.value.none { it.userId == member.userId }) rotateGroupKey(api, groupId, membersState.value); refreshData() } },
                        onChangeRole = { role -> scope.launch { api.updateMemberRole(groupId, member.userId, role).onSuccess { refreshData() }.onFailure { error = it.message ?: context.getString(R.string.group_settings_error) } } }) }
                    Spacer(Modifier.height(12.dp))
                } }
                    // A member leaves the group; its owner deletes it.
                    item { with(GroupSettingsActions(thread?.myRole ?: "", scope, api, groupId, userId, onLeft, errorState, showDeleteDialogState)) { invoke() } }
                }
            }
        }
    }
}

/**
 * Renders the section title as a full-width tinted band with small bold primary text.
 */
@Composable
private fun SectionHeader(title: String) {
    Text(
        text = title,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * Shows the group name and description, with inline editing for owners and admins. The caller owns
 * every value and flag. This composable only reports typing, entering edit mode and save taps
 * through its callbacks.
 */
@Composable
internal fun GroupInfoSection(
    thread: ThreadDto?,
    nameInput: String,
    descriptionInput: String,
    editingName: Boolean,
    editingDescription: Boolean,
    onNameInputChange: (String) -> Unit,
    onDescriptionInputChange: (String) -> Unit,
    onEditingNameChange: (Boolean) -> Unit,
    onEditingDescriptionChange: (Boolean) -> Unit,
    onSaveName: () -> Unit,
    onSaveDescription: () -> Unit
) {
    // A null thread, or any role other than owner or admin, hides both edit buttons.
    val isOwnerOrAdmin = thread?.myRole == "owner" || thread?.myRole == "admin"

    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        // Название
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // While editing, the check button calls onSaveName. Leaving edit mode is left to the
            // caller, which flips editingName.
            if (editingName) {
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = onNameInputChange,
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.group_settings_name_label)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                IconButton(onClick = onSaveName) {
                    Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                }
            } else {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.group_settings_name_label), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Text(thread?.title ?: "", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
                // Edit mode is entered only through this button, so members without edit rights
                // never see the text field.
                if (isOwnerOrAdmin) {
                    IconButton(onClick = { onEditingNameChange(true) }) {
                        Icon(Icons.Default.Edit, null)
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Описание
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            if (editingDescription) {
                OutlinedTextField(
                    value = descriptionInput,
                    onValueChange = onDescriptionInputChange,
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.group_settings_description_label)) },
                    maxLines = 4,
                    minLines = 2,
                    shape = RoundedCornerShape(12.dp)
                )
                IconButton(onClick = onSaveDescription) {
                    Icon(Icons.Default.Check, null, tint = MaterialTheme.colorScheme.primary)
                }
            } else {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.group_settings_description_label), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // A null or blank description counts as absent. The placeholder string is
                    // shown instead, in the dimmer onSurfaceVariant color.
                    Text(
                        thread?.description?.takeIf { it.isNotBlank() } ?: stringResource(R.string.group_settings_no_description),
                        color = if (!thread?.description.isNullOrBlank()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
                if (isOwnerOrAdmin) {
                    IconButton(onClick = { onEditingDescriptionChange(true) }) {
                        Icon(Icons.Default.Edit, null)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Uses the thread's memberCount, or 0 with no thread, against maxMembers, or 100 when it
        // is unset.
        Text(
            stringResource(R.string.group_settings_member_count, thread?.memberCount ?: 0, thread?.maxMembers ?: 100),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }
}

/**
 * Lays out three permission dropdowns. Each selection is forwarded at once through its own
 * callback, with no local copy of the values.
 */
@Composable
internal fun PermissionsSection(
    whoCanSend: String, whoCanAddMembers: String, whoCanSeeMembers: String,
    onWhoCanSendChange: (String) -> Unit, onWhoCanAddMembersChange: (String) -> Unit, onWhoCanSeeMembersChange: (String) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        PermissionDropdown(stringResource(R.string.group_create_who_can_send), whoCanSend, onWhoCanSendChange)
        PermissionDropdown(stringResource(R.string.group_create_who_can_add), whoCanAddMembers, onWhoCanAddMembersChange)
        PermissionDropdown(stringResource(R.string.group_create_who_can_see), whoCanSeeMembers, onWhoCanSeeMembersChange)
    }
}

/**
 * A read-only dropdown over PERMISSION_OPTIONS. It keeps only its expanded flag, and the selected
 * value comes from the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PermissionDropdown(label: String, value: String, onValueChange: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    // A value matching no option is shown as the first option. onValueChange is not called, so the
    // stored value stays unchanged until the user picks one.
    val selected = PERMISSION_OPTIONS.find { it.value == value } ?: PERMISSION_OPTIONS[0]
    Column {
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
            // The field is read-only and ignores typing. The menuAnchor with PrimaryNotEditable
            // makes a tap on it open the menu.
            OutlinedTextField(value = stringResource(selected.labelRes), onValueChange = {}, readOnly = true, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }, modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable), shape = RoundedCornerShape(12.dp))
            ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                PERMISSION_OPTIONS.forEach { opt ->
                    DropdownMenuItem(text = { Text(stringResource(opt.labelRes)) }, onClick = { onValueChange(opt.value); expanded = false }, modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Edits media, member-limit, auto-delete and ghost-limit options. Every input except the ghost
 * field is disabled unless isOwner.
 */
@Composable
internal fun OptionsSection(
    allowMedia: Boolean, maxMembers: Int?, defaultMax: Int = 100, ghostMode: Boolean = false,
    onAllowMediaChange: (Boolean) -> Unit, onMaxMembersChange: (Int) -> Unit, onGhostChange: (Int) -> Unit = {},
    autoDeleteHours: Int? = null, isOwner: Boolean = true, onAutoDeleteChange: (Int?) -> Unit = {}
) {
    // Seeded once, from maxMembers and autoDeleteHours at first composition. A later change to
    // them does not rewrite the text.
    var maxValue by remember { mutableStateOf(maxMembers?.toString() ?: "") }
    // Remembered the same way as maxValue, so later changes to autoDeleteHours do not refresh the
    // text.
    var autoDeleteValue by remember { mutableStateOf(autoDeleteHours?.toString() ?: "") }
    // Starts at defaultMax, not at any stored ghost limit.
    var ghostMax by remember { mutableIntStateOf(defaultMax) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.group_create_allow_media), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Medium)
                Text(stringResource(R.string.group_create_allow_media_desc), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The switch shows the caller's allowMedia. It only flips once the caller passes back
            // the new value.
            Switch(checked = allowMedia, onCheckedChange = onAllowMediaChange, enabled = isOwner)
        }
        // Called on every keystroke; empty or non-numeric text is not sent.
        OutlinedTextField(value = maxValue, onValueChange = { maxValue = it; it.toIntOrNull()?.let(onMaxMembersChange) }, label = { Text("Max members") }, placeholder = { Text("100") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(12.dp), enabled = isOwner)
        // Same digit filter as on group creation; empty text is passed on as null.
        OutlinedTextField(value = autoDeleteValue, onValueChange = { if (it.all { c -> c.isDigit() }) { autoDeleteValue = it; onAutoDeleteChange(it.toIntOrNull()) } }, label = { Text(stringResource(R.string.group_create_auto_delete)) }, placeholder = { Text(stringResource(R.string.group_create_auto_delete_hint)) }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(12.dp), enabled = isOwner)
        if (ghostMode) {
            // Non-numeric text is read as defaultMax, and only values in 2..1000 are kept. For
            // example, deleting the last digit of "12" gives "1", which is out of range, so the
            // field stays "12". Selecting all and clearing gives defaultMax, which with the
            // default 100 is accepted and shown as "100".
            OutlinedTextField(value = ghostMax.toString(), onValueChange = { val new = it.toIntOrNull() ?: defaultMax; if (new in 2..1000) { ghostMax = new; onGhostChange(new) } }, label = { Text("Ghost Max Members") }, modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true, shape = RoundedCornerShape(12.dp))
        }
    }
}

/**
 * One member row with an avatar initial, a name, a role badge and a ghost marker. Manage controls
 * appear only when the caller's role allows them.
 */
@Composable
private fun MemberItem(
    dto: ThreadMemberDto, isSelf: Boolean, currentRole: String,
    onRemove: () -> Unit, onChangeRole: (String) -> Unit
) {
    // Uses the uppercased first character of the username, or "?" for an empty name.
    val initial = dto.username.firstOrNull()?.toString()?.uppercase() ?: "?"
    // Owners can manage anyone, and admins can manage only plain members. For example, an admin
    // viewing another admin gets no controls.
    val canManage = currentRole == "owner" || (currentRole == "admin" && dto.role == "member")
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            Text(initial, color = MaterialTheme.colorScheme.onPrimaryContainer, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(dto.username + if (isSelf) " " + stringResource(R.string.group_settings_you) else "", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // Plain members get no badge. Roles other than owner and admin show their raw role
                // string.
                if (dto.role != "member") {
                    Spacer(Modifier.width(8.dp))
                    val roleLabel = when (dto.role) {
                        "owner" -> stringResource(R.string.group_settings_role_owner)
                        "admin" -> stringResource(R.string.group_settings_role_admin)
                        else -> dto.role
                    }
                    val roleColor = when (dto.role) {
                        "owner" -> MaterialTheme.colorScheme.primary
                        "admin" -> MaterialTheme.colorScheme.tertiary
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    Text(roleLabel, fontSize = 10.sp, color = roleColor, modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                }
                if (dto.isGhost) {
                    Spacer(Modifier.width(4.dp))
                    Icon(Icons.Default.VisibilityOff, stringResource(R.string.group_settings_ghost_mode), modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The caller's own row and the owner's row never get controls, even for an owner.
        if (canManage && !isSelf && dto.role != "owner") {
            // Only the owner sees promote or demote. An admin managing a member gets the remove
            // button alone.
            val canChange = currentRole == "owner"
            if (canChange) {
                // The role switches between member and admin. Promoting a member passes "admin"
                // and demoting an admin passes "member".
                if (dto.role == "member") {
                    TextButton(onClick = { onChangeRole("admin") }) { Text(stringResource(R.string.group_settings_role_admin), style = MaterialTheme.typography.labelSmall) }
                } else if (dto.role == "admin") {
                    TextButton(onClick = { onChangeRole("member") }) { Text(stringResource(R.string.group_settings_demote), style = MaterialTheme.typography.labelSmall) }
                }
            }
            IconButton(onClick = onRemove, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Remove, null, tint = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Finds a user by name to add to the group; members already in it are left out of the results. */
@Composable
private fun UserSearchDialog(onDismiss: () -> Unit, onUserSelected: (UserSearchItem) -> Unit, excludeIds: Set<String>) {
    // Builds its own ThreadApi, remembered for as long as the dialog is shown.
    val api = remember { ThreadApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserSearchItem>>(emptyList()) }
    // Restarts on every change to the query and cancels the previous run during its 300 ms delay.
    // Only a pause in typing sends a search.
    LaunchedEffect(query) {
        // A blank query clears the results at once, without waiting or calling the API.
        if (query.isBlank()) { results = emptyList(); return@LaunchedEffect }
        delay(300)
        // A failed search yields an empty list instead of an error. The query is trimmed before it
        // is sent.
        results = api.searchUsers(query.trim()).getOrNull()?.users.orEmpty()
    }
    // Sized by its content like the app's AlertDialogs: its window is laid out again after each layout the field asks for.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = RoundedCornerShape(16.dp)) {
            Column(Modifier.padding(16.dp)) {
                OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text(stringResource(R.string.group_settings_add_member)) }, singleLine = true)
                // Exclusion is applied when drawing, so results are filtered against the current
                // member ids. Tapping a name reports it and closes the dialog.
                results.filter { it.id !in excludeIds }.forEach { user ->
                    Text(user.username, Modifier.fillMaxWidth().clickable { onUserSelected(user); onDismiss() }.padding(vertical = 10.dp))
                }
            }
        }
    }
}
