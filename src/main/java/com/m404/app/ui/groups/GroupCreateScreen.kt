package com.m404.app.ui.groups

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.CreateGroupThreadRequest
import com.m404.shared.model.GroupKeyEnvelopeDto
import com.m404.shared.model.UserSearchItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The group form: name, description, members found by search, and the permissions and options
 * behind "advanced settings". Creating makes the group, adds the members, then sets up its first
 * key epoch: one random group key, sealed for each member (and the creator) who has a public key.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupCreateScreen(onBack: () -> Unit, onCreated: (String) -> Unit) {
    val app = MarketplaceApp.instance
    val api = remember { ThreadApi(app.httpClient, app.apiCacheManager) }
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserSearchItem>>(emptyList()) }
    val members = remember { mutableStateListOf<UserSearchItem>() }
    var error by remember { mutableStateOf<String?>(null) }
    var advanced by remember { mutableStateOf(false) }
    val isCreating = remember { mutableStateOf(false) }
    var createdThreadId by remember { mutableStateOf<String?>(null) }
    val addedMembers = remember { mutableStateListOf<UserSearchItem>() }
    val whoCanSend = remember { mutableStateOf("all") }
    val whoCanAdd = remember { mutableStateOf("admins") }
    val whoCanSee = remember { mutableStateOf("all") }
    val allowMedia = remember { mutableStateOf(true) }
    val maxMembers = remember { mutableStateOf("") }
    val autoDeleteHours = remember { mutableStateOf("") }
    val nameRequired = stringResource(R.string.group_create_name_required)
    val createError = stringResource(R.string.group_create_error)

    // The search waits for a pause in typing; results already chosen are left out.
    LaunchedEffect(query) {
        if (query.isBlank()) { results = emptyList(); return@LaunchedEffect }
        delay(300)
        results = api.searchUsers(query.trim()).getOrNull()?.users.orEmpty()
    }

    fun create() {
        if (name.isBlank()) { error = nameRequired; return }
        isCreating.value = true
        error = null
        // On the main thread: onCreated navigates.
        scope.launch(Dispatchers.Main) {
            runCatching {
                val request = CreateGroupThreadRequest(
                    name = name.trim(), description = description.trim().ifEmpty { null },
                    maxMembers = maxMembers.value.toIntOrNull(), autoDeleteHours = autoDeleteHours.value.toIntOrNull(),
                    whoCanSend = whoCanSend.value, whoCanAddMembers = whoCanAdd.value,
                    whoCanSeeMembers = whoCanSee.value, allowMedia = allowMedia.value,
                )
                val threadId = createdThreadId ?: api.createGroupThread(request).getOrThrow().thread.id.also { createdThreadId = it }
                members.filter { m -> addedMembers.none { it.id == m.id } }.forEach { api.addMember(threadId, it.id).getOrThrow(); addedMembers.add(it) }
                val groupKey = NaClCrypto.generateGroupKey()
                val myId = app.uiConfigManager.config.value?.user?.id
                val myKey = app.e2eKeyManager.getPublicKey()
                val recipients = members.mapNotNull { m -> m.publicKey?.let { m.id to NaClCrypto.fromBase64(it) } } +
                    listOfNotNull(if (myId != null && myKey != null) myId to myKey else null)
                val envelopes = recipients.associate { (userId, publicKey) ->
                    val (sealed, nonce, sender) = NaClCrypto.encryptGroupKeyForMember(groupKey, publicKey)
                    userId to GroupKeyEnvelopeDto(NaClCrypto.toBase64(sealed), NaClCrypto.toBase64(nonce), NaClCrypto.toBase64(sender))
                }
                val epoch = api.setupGroupKeys(threadId, envelopes).getOrThrow().epoch
                GroupKeyManager.storeEpochKey(threadId, epoch.id, groupKey)
                threadId
            }.onSuccess(onCreated).onFailure {
                isCreating.value = false
                error = it.message ?: createError
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.group_create_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.group_create_name)) },
                singleLine = true, enabled = !isCreating.value, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
                value = description, onValueChange = { description = it }, label = { Text(stringResource(R.string.group_create_description)) },
                enabled = !isCreating.value, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            )
            Text(
                stringResource(R.string.group_create_members) + " (${members.size})",
                fontWeight = FontWeight.Bold, fontSize = 12.sp, color = MaterialTheme.colorScheme.primary,
            )
            members.forEach { member ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(member.username, modifier = Modifier.weight(1f))
                    IconButton(onClick = { members.remove(member) }, enabled = !isCreating.value) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.group_create_remove_member))
                    }
                }
            }
            OutlinedTextField(
                value = query, onValueChange = { query = it }, label = { Text(stringResource(R.string.group_create_add_members)) },
                singleLine = true, enabled = !isCreating.value, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
            )
            results.filter { r -> members.none { it.id == r.id } }.forEach { user ->
                Text(
                    user.username,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !isCreating.value) { members.add(user); query = "" }.padding(vertical = 10.dp),
                )
            }
            TextButton(onClick = { advanced = !advanced }) {
                Text(stringResource(if (advanced) R.string.group_create_collapse else R.string.group_create_advanced_settings))
            }
            AnimatedVisibility(visible = advanced) {
                GroupCreateScreenAnimatedContent(whoCanSend, isCreating, whoCanAdd, whoCanSee, allowMedia, maxMembers, autoDeleteHours)(this)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { create() }, enabled = !isCreating.value, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(if (isCreating.value) R.string.group_create_creating else R.string.group_create_button))
            }
        }
    }
}

/** A dropdown of the permission levels (everyone, admins, creator), showing [selectedValue]'s label. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PermissionDropdown(label: String, selectedValue: String, onValueChange: (String) -> Unit, enabled: Boolean) {
    var expanded by remember { mutableStateOf(false) }
    val selected = PERMISSION_OPTIONS.find { it.value == selectedValue } ?: PERMISSION_OPTIONS[0]
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { if (enabled) expanded = it }) {
        OutlinedTextField(
            value = stringResource(selected.labelRes), onValueChange = {}, readOnly = true, enabled = enabled,
            label = { Text(label) }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable), shape = RoundedCornerShape(12.dp),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            PERMISSION_OPTIONS.forEach { opt ->
                DropdownMenuItem(text = { Text(stringResource(opt.labelRes)) }, onClick = { onValueChange(opt.value); expanded = false })
            }
        }
    }
}
