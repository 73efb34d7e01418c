/*
 * Shows a full-height bottom sheet where the user picks one or more conversations to share an
 * embed into, with the embed's kind given by type and its target by slug or id. On first
 * composition it loads the thread list and the embed preview, then renders one of four states: the
 * sent confirmation, an error, a spinner, or a searchable, filterable list with a send bar.
 * Selection, sending, result and loaded data live in MutableState holders created here and passed
 * whole to helper functions, which read and write them directly. encryptEmbed turns the embed JSON
 * into a per-thread payload that matches the thread's encryption mode, fetching and unwrapping
 * group keys when the current epoch key is not cached.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.m404.app.MarketplaceApp
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.ThreadApi
import com.m404.app.ui.theme.Spacing
import com.m404.app.util.Constants
import com.m404.shared.api.EmbedApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.SendMessagePayload
import com.m404.shared.model.ThreadDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * type, slug and id are handed both to the preview load and to the send step. onDismiss answers
 * the sheet's own dismiss request, while onSent is called only through the completion callback
 * passed to the send step.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationPickerSheet(
    type: String,
    slug: String = "",
    id: String? = null,
    onDismiss: () -> Unit,
    onSent: () -> Unit = {},
) {
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The holders are kept as MutableState objects, not only as delegates, because loadPickerData
    // and the send step receive the holder itself and write into it. The `by` aliases here only
    // read the values, so this composable recomposes when those writes happen.
    val threadsState = remember { mutableStateOf<List<ThreadDto>>(emptyList()) }
    val threads by threadsState
    // Starts true, so the spinner branch shows from the first frame until the load effect has
    // finished.
    var isLoading by remember { mutableStateOf(true) }
    val selectedIdsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    val selectedIds by selectedIdsState
    val isSendingState = remember { mutableStateOf(false) }
    val sentState = remember { mutableStateOf(false) }
    var sent by sentState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var searchQuery by remember { mutableStateOf("") }
    // Takes one of "all", "private", "groups" or "channels". Any other value falls to the else
    // branch of the filter and behaves like "all".
    var activeFilter by remember { mutableStateOf("all") }
    val embedPreviewState = remember { mutableStateOf<EmbedData?>(null) }
    val embedPreview by embedPreviewState

    val app = MarketplaceApp.instance
    // remember keeps one API instance for the lifetime of this sheet instead of building a new one
    // on every recomposition.
    val threadApi = remember { ThreadApi(app.httpClient, app.apiCacheManager) }
    val embedApi = remember { EmbedApi(app.httpClient as PlatformHttpClient) }

    // Both loads run side by side on IO. Failures are ignored: a failed thread load shows
    // the empty state, and a failed embed load leaves the header on "Chargement…". isLoading
    // clears only after both have finished.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once while the sheet stays in composition. Leaving the
        // composition and entering it again restarts both loads and resets every remembered state.
        withContext(Dispatchers.IO) {
            loadPickerData(threadApi, threadsState, embedApi, type, slug, id, embedPreviewState)
        }
        isLoading = false
    }

    // Filtered items cached — only recomputes when query, filter, or list changes.
    val filteredItems by remember(threads, searchQuery, activeFilter) {
        // The remember keys create a fresh derivedStateOf whenever the list, the query or the
        // filter changes. For example, query "ali" with filter "groups" keeps a non-archived group
        // thread whose title or other participant's username contains "ali", in any letter case.
        derivedStateOf {
            threads.filter { thread ->
                val matchesSearch = searchQuery.isBlank() ||
                    (thread.title?.contains(searchQuery, ignoreCase = true) == true) ||
                    (thread.otherParticipant?.username?.contains(searchQuery, ignoreCase = true) == true)
                // Every branch requires !isArchived, so archived threads never appear, even under
                // "all". Thread types other than private, group or channel show only under "all".
                val matchesFilter = when (activeFilter) {
                    "private" -> !thread.isArchived && thread.type == "private"
                    "groups" -> !thread.isArchived && thread.type == "group"
                    "channels" -> !thread.isArchived && thread.type == "channel"
                    else -> !thread.isArchived
                }
                // A thread is kept only if both conditions hold. A blank query matches every
                // thread, so only the filter applies.
                matchesSearch && matchesFilter
            }
        }
    }
    val filterCounts by remember(threads) {
        // Counts only non-archived threads, per type. For threads of type private, private
        // (archived) and group, the map is private 1, groups 1, channels 0. There is no "all"
        // entry.
        derivedStateOf {
            val active = threads.filter { !it.isArchived }
            mapOf(
                "private" to active.count { it.type == "private" },
                "groups" to active.count { it.type == "group" },
                "channels" to active.count { it.type == "channel" },
            )
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = Spacing.lg),
        ) {
            // Embed preview header
            EmbedPreviewHeader(type = type, data = embedPreview)

            // Branch order sets priority: sent beats error, and error beats loading. Once sent is
            // true the confirmation replaces the list, and any non-null error hides the list, the
            // search bar and the send bar.
            when {
                sent -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                            Spacer(Modifier.height(Spacing.md))
                            Text(
                                text = "Envoyé !",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }

                // errorState is passed to the send step. Whenever it holds a message, that message
                // replaces the whole picker body.
                error != null -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(Spacing.lg),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = error ?: "Erreur",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }

                // Reached only while nothing has been sent and there is no error.
                isLoading -> {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(300.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    }
                }

                else -> {
                    // Search bar + filter chips
                    ThreadSearchBar(
                        query = searchQuery,
                        onQueryChange = { searchQuery = it },
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(horizontal = Spacing.md, vertical = Spacing.xs),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // "Tout" passes no count argument, unlike the other three chips.
                        CountFilterChip("Tout", activeFilter == "all", { activeFilter = "all" })
                        // The `?: 0` fallback never triggers in practice, because filterCounts
                        // always holds the "private", "groups" and "channels" keys.
                        CountFilterChip("Privé", activeFilter == "private", { activeFilter = "private" }, filterCounts["private"] ?: 0)
                        CountFilterChip("Groupes", activeFilter == "groups", { activeFilter = "groups" }, filterCounts["groups"] ?: 0)
                        CountFilterChip("Channels", activeFilter == "channels", { activeFilter = "channels" }, filterCounts["channels"] ?: 0)
                    }

                    // With a non-blank query the empty state shows the search icon and "Aucun
                    // résultat", even if the chip filter alone emptied the list. With a blank
                    // query it shows "Aucune conversation".
                    if (filteredItems.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(
                                    imageVector = if (searchQuery.isNotBlank()) Icons.Default.Search else Icons.Outlined.ChatBubbleOutline,
                                    contentDescription = null,
                                    modifier = Modifier.size(48.dp),
                                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f),
                                )
                                Spacer(Modifier.height(Spacing.md))
                                Text(
                                    text = if (searchQuery.isNotBlank()) "Aucun résultat" else "Aucune conversation",
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    } else {
                        // weight(1f, fill = false) lets the 400 dp list be measured shorter when
                        // the column lacks room, which leaves space below it for the send bar.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f, fill = false)
                                .height(400.dp),
                        ) {
                            // The key lambda maps each thread to its id, so rows keep their
                            // identity when search or filter changes reorder the list.
                            // ThreadItemContent returns a function that is then invoked with the
                            // item scope and the index.
                            items(filteredItems.size, ThreadItemsKey({ _, thread -> thread.id }, filteredItems), ThreadItemsContentType(filteredItems)) {
                                ThreadItemContent(filteredItems, selectedIdsState)(this, it)
                            }
                        }
                    }

                    // Sticky send button — only visible when something is selected
                    AnimatedVisibility(
                        visible = selectedIds.isNotEmpty(),
                        enter = slideInVertically { it } + fadeIn(),
                        exit = slideOutVertically { it } + fadeOut(),
                    ) {
                        // The bar appears as soon as selectedIds is non-empty and slides out when
                        // it becomes empty again. The send content gets the shared states plus a
                        // callback that waits before calling onSent, and is invoked with the
                        // AnimatedVisibility scope.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(MaterialTheme.colorScheme.surface)
                                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                        ) {
                            // Each thread gets its own payload, encrypted in its mode; the confirmation stays
                            // 1200 ms before onSent closes the sheet.
                            ConversationPickerSendContent(
                                scope, embedApi, type, slug, id, app, threadApi, { scope.launch { delay(1200); onSent() } },
                                selectedIdsState, isSendingState, embedPreviewState, threadsState, sentState, errorState,
                            )(this@AnimatedVisibility)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the embed image or a type-based placeholder icon, then the title, which reads
 * "Chargement…" while data is null. The price line appears only when data carries a priceLabel.
 */
@Composable
private fun EmbedPreviewHeader(type: String, data: EmbedData?) {
    // The first padding insets the tinted rounded background from the sheet edges, and the second
    // padding insets the content inside that background. Swapping their order would change where
    // the box is drawn.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm)
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                RoundedCornerShape(12.dp),
            )
            .padding(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        val imageUrl = data?.imageUrl
        if (imageUrl != null) {
            // A path starting with "/" is treated as server-relative and prefixed with
            // Constants.BASE_URL, so "/img/a.png" becomes BASE_URL + "/img/a.png". Any other URL
            // is used as given.
            AsyncImage(
                model = imageUrl.let { url ->
                    if (url.startsWith("/")) "${Constants.BASE_URL}$url" else url
                },
                contentDescription = null,
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
        } else {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // "shop" gets the storefront icon, and every other type gets the inventory icon.
                Icon(
                    imageVector = if (type == "shop") Icons.Default.Storefront else Icons.Default.Inventory2,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Envoyer dans…",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                text = data?.title ?: "Chargement…",
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val priceLabel = data?.priceLabel
            if (priceLabel != null) {
                Text(
                    text = priceLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Animated circle/check selection indicator.
 */
@Composable
internal fun SelectionIndicator(selected: Boolean) {
    // When selection changes, the new indicator scales and fades in over 150 ms while the old one
    // scales and fades out over 100 ms, both at the same time.
    AnimatedContent(
        targetState = selected,
        transitionSpec = {
            (scaleIn(tween(150)) + fadeIn(tween(150))) togetherWith
                (scaleOut(tween(100)) + fadeOut(tween(100)))
        },
        label = "selectionIndicator",
    ) { isSelected ->
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        } else {
            // The unselected outline uses the same 22 dp size as the check icon, so toggling a row
            // does not shift its layout.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .border(2.dp, MaterialTheme.colorScheme.outline, CircleShape),
            )
        }
    }
}

/**
 * Full-width primary send button.
 */
@Composable
internal fun SendActionBar(count: Int, sending: Boolean, onClick: () -> Unit) {
    // While sending, clickable is disabled, so repeated taps cannot start a second send. The bar
    // itself stays visible and shows progress.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.primary)
            .clickable(enabled = !sending, onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = 14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(Spacing.md))
            Text(
                text = "Envoi en cours…",
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        } else {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onPrimary,
            )
            Spacer(Modifier.width(Spacing.sm))
            // A count of 1 reads "Envoyer"; any other count, such as 3, reads "Envoyer à 3
            // conversations".
            Text(
                text = if (count == 1) "Envoyer" else "Envoyer à $count conversations",
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

/**
 * Encrypts the embed JSON for [thread] according to the thread's encryption mode.
 */
internal suspend fun encryptEmbed(
    embedJson: String,
    thread: ThreadDto,
    app: MarketplaceApp,
): SendMessagePayload {
    // The choice is made on thread.encryptionMode, and every successful branch copies the payload
    // with type "embed". An unknown mode or a missing key throws, so callers must catch per
    // thread.
    return when (thread.encryptionMode) {
        "e2e_pfs" -> {
            // Pairwise mode needs the other participant's base64 public key and the local private
            // key. If either is missing, it throws before any encryption happens.
            val recipientKeyB64 = thread.otherParticipant?.publicKey
                ?: throw Exception("Clé du destinataire indisponible")
            val recipientPublicKey = NaClCrypto.fromBase64(recipientKeyB64)
            val myPrivateKey = app.e2eKeyManager.getPrivateKey()
                ?: throw Exception("Clé privée indisponible")
            MessageCrypto.encryptForRecipient(embedJson, recipientPublicKey, myPrivateKey)
                .copy(type = "embed")
        }
        "e2e_group" -> {
            // Group mode encrypts under the thread's current epoch, so a thread without
            // currentEpochId cannot be sent to.
            val epochId = thread.currentEpochId
                ?: throw Exception("Epoch de groupe indisponible")
            // The cached epoch key is used when present. Otherwise the run block fetches the
            // group's key envelopes and tries to unwrap them with the local private key.
            val epochKey = GroupKeyManager.getEpochKey(thread.id, epochId)
                ?: run {
                    // Try lazy unwrap
                    val envelopes = ThreadApi(app.httpClient, app.apiCacheManager).getGroupKeys(thread.id).getOrNull()
                    val myPriv = app.e2eKeyManager.getPrivateKey()
                    if (envelopes != null && myPriv != null) {
                        // Legacy epochs are skipped, and so are epochs whose key is already
                        // cached. Every other epoch that has an envelope is unwrapped and stored,
                        // so this step can fill the cache for older epochs too. An envelope that
                        // fails to decrypt is simply left uncached.
                        for (epoch in envelopes.epochs.filter { !it.isLegacy }) {
                            if (GroupKeyManager.getEpochKey(thread.id, epoch.id) == null) {
                                val envelope = epoch.envelope ?: continue
                                val unwrapped = GroupKeyManager.decryptEnvelope(envelope, myPriv)
                                if (unwrapped != null) GroupKeyManager.storeEpochKey(thread.id, epoch.id, unwrapped)
                            }
                        }
                    }
                    // Looks the key up again after unwrapping. If the fetch failed, no private key
                    // exists, or the current epoch's envelope did not unwrap, this throws "Clé de
                    // groupe indisponible".
                    GroupKeyManager.getEpochKey(thread.id, epochId)
                        ?: throw Exception("Clé de groupe indisponible")
                }
            MessageCrypto.encryptForGroup(embedJson, epochKey, epochId).copy(type = "embed")
        }
        "server" -> {
            // Server mode uses no client keys; the JSON goes only through prepareServerMessage.
            MessageCrypto.prepareServerMessage(embedJson).copy(type = "embed")
        }
        else -> throw Exception("Mode de chiffrement non supporté")
    }
}
