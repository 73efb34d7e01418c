/*
 * Renders an address book screen that turns the view model's UI state into a loading spinner, an
 * error view with retry, or a scrollable list of favorites, contacts and conversation partners.
 * AddressBookScreen collects model.state, owns the help-sheet flag and the snackbar host, and
 * hands each Content snapshot to AddressBookContent together with callbacks bound to the view
 * model. AddressBookContent filters the three lists by the current search query on every
 * recomposition and lays them out as keyed LazyColumn sections inside a pull-to-refresh container.
 * User actions leave only through callbacks: typing goes to filterLocally, the star and delete
 * buttons receive onToggleFavorite and onRemoveContact, and message taps go to onMessageUser.
 */
package com.m404.app.ui.messaging

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import com.m404.app.R
import com.m404.app.ui.components.EmptyStateView
import com.m404.app.ui.components.ErrorStateView
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.UserAvatar
import com.m404.app.ui.messaging.components.SectionHeader
import com.m404.shared.i18n.Strings
import com.m404.shared.model.UserRole

import java.util.Locale

/**
 * Top-level screen; the default viewModel() argument ties the model to the nearest
 * ViewModelStoreOwner, so a caller can pass its own instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddressBookScreen(
    onBack: () -> Unit,
    onMessageUser: (String) -> Unit,
    onAction: (String) -> Unit = {},
    model: AddressBookViewModel = viewModel()
) {
    // Every emission of model.state recomposes this function; the value is read again below for
    // the title, the snackbar and the animated body.
    val state by model.state.collectAsState()
    // Local UI flag only, kept outside the view model; remember keeps it across recompositions but
    // not across configuration changes.
    var showHelp by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // actionMessage exists only on Content, so in Loading or Error states the effect key below is
    // null and nothing is shown.
    val content = state as? AddressBookViewModel.UiState.Content
    val actionMessage = content?.actionMessage
    // The effect restarts whenever the message text changes, which cancels a snackbar still on
    // screen and shows the new one.
    LaunchedEffect(actionMessage) {
        if (actionMessage != null) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so clearMessage
            // is called only after the user has had the chance to read it.
            snackbarHostState.showSnackbar(actionMessage)
            model.clearMessage()
        }
    }

    // The sheet is composed only while the flag is true; its dismiss callback resets the flag,
    // which removes it again.
    if (showHelp) {
        HelpBottomSheet(screenKey = "address-book", onDismiss = { showHelp = false })
    }

    // The title uses the count-formatted string only for Content, since the other states carry no
    // contactCount. In the body, AnimatedContent keys on the state's class, so fades run only when
    // switching between Loading, Error and Content; updates inside Content, such as typing a query
    // or refreshing, swap content without a 70 ms fade-in and 35 ms fade-out.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    when (val s = state) {
                        is AddressBookViewModel.UiState.Content -> Text(
                            stringResource(R.string.address_book_title, s.contactCount),
                            fontWeight = FontWeight.Bold
                        )
                        else -> Text(stringResource(R.string.address_book_title), fontWeight = FontWeight.Bold)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back), tint = MaterialTheme.colorScheme.onSurface)
                    }
                },
                actions = {
                    IconButton(onClick = { showHelp = true }) {
                        Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = Strings.helpTitle, tint = MaterialTheme.colorScheme.primary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        AnimatedContent(
            targetState = state,
            modifier = Modifier.fillMaxSize().padding(padding),
            transitionSpec = {
                fadeIn(animationSpec = tween(70)) togetherWith fadeOut(animationSpec = tween(35))
            },
            label = "addressBookState",
            contentKey = { it::class }
        ) { s ->
            when (s) {
                is AddressBookViewModel.UiState.Loading -> {
                    // Loading fills the whole area with a centred spinner; no list or search bar
                    // is shown in this state.
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    }
                }
                is AddressBookViewModel.UiState.Error -> {
                    // Retry calls loadData, whereas pull-to-refresh in the content calls refresh,
                    // so the two recovery paths reach different view model methods.
                    ErrorStateView(
                        title = Strings.errorUnknown,
                        message = s.message,
                        actionLabel = Strings.ctaRetry,
                        onActionClick = { model.loadData() }
                    )
                }
                is AddressBookViewModel.UiState.Content -> AddressBookContent(
                    content = s,
                    onSearchQueryChange = model::filterLocally,
                    onMessageUser = onMessageUser,
                    onToggleFavorite = model::toggleFavorite,
                    onRemoveContact = model::removeContact,
                    onAddContact = model::addContact,
                    onRefresh = { model.refresh() }
                )
            }
        }
    }
}

/**
 * Stateless body for the Content state: it derives filtered lists from the snapshot and renders
 * them, reporting every interaction through the supplied callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddressBookContent(
    content: AddressBookViewModel.UiState.Content,
    onSearchQueryChange: (String) -> Unit,
    onMessageUser: (String) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onRemoveContact: (String) -> Unit,
    onAddContact: (String) -> Unit,
    onRefresh: () -> Unit
) {
    // Both the query and each candidate name are lowercased with Locale.ROOT so matching does not
    // depend on the device language. For example, a typed "Ba" becomes "ba" and matches a username
    // "Bakery42" or a shop named "Old Barn".
    val query = content.searchQuery.lowercase(Locale.ROOT)

    // Keep entries whose username or shop name contains the query
    val filteredFavorites = if (query.isBlank()) content.favorites else content.favorites.filter {
        // otherUser may be null; a null user or shop name yields null, which never equals true, so
        // such entries are dropped whenever a non-blank query is set.
        it.otherUser?.username?.lowercase(Locale.ROOT)?.contains(query) == true ||
        it.otherUser?.shop?.name?.lowercase(Locale.ROOT)?.contains(query) == true
    }
    // A blank query returns the original list untouched. The query is not trimmed, so " ba" is not
    // blank and matches only names that contain " ba", leading space included.
    val filteredContacts = if (query.isBlank()) content.contacts else content.contacts.filter {
        it.otherUser?.username?.lowercase(Locale.ROOT)?.contains(query) == true ||
        it.otherUser?.shop?.name?.lowercase(Locale.ROOT)?.contains(query) == true
    }
    // Partners are user objects themselves, so username is read directly; only the shop name goes
    // through a null check.
    val filteredPartners = if (query.isBlank()) content.conversationPartners else content.conversationPartners.filter {
        it.username.lowercase(Locale.ROOT).contains(query) ||
        it.shop?.name?.lowercase(Locale.ROOT)?.contains(query) == true
    }

    // Emptiness is judged on the unfiltered lists, so a search with no matches still shows the
    // search bar, where the query can be changed, rather than the empty-state view.
    val isEmpty = content.favorites.isEmpty() && content.contacts.isEmpty() && content.conversationPartners.isEmpty()

    // The refresh indicator follows content.isRefreshing from the state, not a local flag, so it
    // stays visible until the view model clears that field.
    PullToRefreshBox(
        isRefreshing = content.isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize()
    ) {
        // The empty-state view replaces the whole list, search bar included, only when all three
        // source lists are empty.
        if (isEmpty) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyStateView(
                    icon = Icons.Filled.People,
                    title = stringResource(R.string.address_book_empty_title),
                    subtitle = stringResource(R.string.address_book_empty_subtitle)
                )
            }
        } else {
            // Every item carries an explicit key so rows keep their identity and scroll position
            // when filtering adds or removes entries above them.
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // 1. Search Bar
                item(key = "search_bar") { with(SearchBarItem(content, onSearchQueryChange)) { invoke() } }
                // The online-count header appears only when at least one user is online; a count
                // of zero removes the item instead of showing it with 0.
                if (content.onlineCount > 0) {
                    item(key = "online_count") {
                        SectionHeader(stringResource(R.string.address_book_online_count, content.onlineCount))
                    }
                }

                // 2. Favorites section (Users)
                if (filteredFavorites.isNotEmpty()) {
                    // Header and row are added as a pair only when at least one favorite passes
                    // the filter, so a search can hide the section entirely.
                    item(key = "favorites_header") {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // contentDescription is null because the star only decorates the text
                            // label beside it.
                            Icon(
                                Icons.Filled.Star,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(Modifier.size(8.dp))
                            Text(
                                stringResource(R.string.messaging_favorites),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                    // FavoritesSection gets the filtered list, so its row shows the same subset as
                    // the search result.
                    item(key = "favorites_row") { with(FavoritesSection(filteredFavorites, onMessageUser)) { invoke() } }
                }

                // 3. Contacts Header
                if (filteredContacts.isNotEmpty()) {
                    // The header receives the filtered contacts, not the full list.
                    item(key = "contacts_header") { with(ContactsHeaderItem(filteredContacts)) { invoke() } }
                    // Keys are prefixed with "contact_" so they cannot clash with partner keys
                    // built from the same id or with the fixed section keys; LazyColumn rejects
                    // duplicate keys.
                    itemsIndexed(filteredContacts, key = { _, c -> "contact_${c.id}" }) { _, contact ->
                        val other = contact.otherUser
                        // The display name prefers a non-blank shop name, then the username, then
                        // the literal "Contact". For example, a shop name of "  " is blank and
                        // falls through to the username.
                        val displayName = other?.shop?.name?.takeIf { it.isNotBlank() } ?: other?.username ?: "Contact"
                        // The whole row and the send button call onMessageUser with the same id,
                        // so tapping anywhere on the row opens the conversation.
                        ListItem(
                            leadingContent = {
                                UserAvatar(username = displayName, size = 44.dp, imageUrl = other?.profilePictureUrl)
                            },
                            headlineContent = { Text(displayName, fontWeight = FontWeight.Bold) },
                            supportingContent = { 
                                Text(contact.customName?.takeIf { it.isNotBlank() } ?: "Mutual Contact", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium)
                            },
                            trailingContent = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    IconButton(onClick = { onMessageUser(other?.id ?: "") }) {
                                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Message", tint = MaterialTheme.colorScheme.primary)
                                    }
                                    // The star reflects contact.isFavorite from the current
                                    // snapshot; its icon changes only after new state arrives from
                                    // the view model.
                                    IconButton(onClick = ToggleFavoriteClick(onToggleFavorite, contact)) {
                                        Icon(
                                            if (contact.isFavorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                            contentDescription = "Toggle Favorite",
                                            tint = if (contact.isFavorite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                                        )
                                    }
                                    // Removal fires directly on tap with no confirmation step
                                    // inside this screen.
                                    IconButton(onClick = RemoveContactClick(onRemoveContact, contact)) {
                                        Icon(Icons.Outlined.Delete, contentDescription = "Remove Contact", tint = MaterialTheme.colorScheme.error)
                                    }
                                }
                            },
                            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                            modifier = Modifier.clickable { onMessageUser(other?.id ?: "") }
                        )
                        // The divider is inset 72dp from the start so it does not run under the
                        // 44dp avatar.
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.24f),
                            modifier = Modifier.padding(start = 72.dp)
                        )
                    }
                }

                // 4. Conversation Partners section
                if (filteredPartners.isNotEmpty()) {
                    // The header shows how many partners passed the filter, for example "(3)" when
                    // 3 of 10 match, while the top bar title shows the total contactCount.
                    item(key = "partners_header") {
                        Text(
                            stringResource(R.string.address_book_conversation_partners) + " (${filteredPartners.size})",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                    // The "partner_" prefix keeps these keys apart from contact keys that may
                    // share the same id.
                    items(filteredPartners, key = { "partner_${it.id}" }) { partner ->
                        val displayName = partner.shop?.name?.takeIf { it.isNotBlank() } ?: partner.username
                        // Partner rows show "Seller:" with the shop's city when a shop exists, and
                        // a generic label otherwise.
                        ListItem(
                            leadingContent = {
                                UserAvatar(username = displayName, size = 44.dp, imageUrl = partner.profilePictureUrl)
                            },
                            headlineContent = { Text(displayName, fontWeight = FontWeight.Bold) },
                            supportingContent = { 
                                Text(partner.shop?.let { "Seller: ${it.city}" } ?: "External conversation partner", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            },
                            trailingContent = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    IconButton(onClick = { onMessageUser(partner.id) }) {
                                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Message", tint = MaterialTheme.colorScheme.primary)
                                    }
                                    // onAddContact receives the partner id; the row stays in this
                                    // section until a new snapshot is emitted.
                                    IconButton(onClick = { onAddContact(partner.id) }) {
                                        Icon(Icons.Default.PersonAdd, contentDescription = "Add to Contacts", tint = MaterialTheme.colorScheme.primary)
                                    }
                                }
                            },
                            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                            modifier = Modifier.clickable { onMessageUser(partner.id) }
                        )
                        HorizontalDivider(
                            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.24f),
                            modifier = Modifier.padding(start = 72.dp)
                        )
                    }
                }
                
                // A trailing 64dp spacer gives the last row blank space below it when scrolled to
                // the end.
                item(key = "spacer") {
                    Spacer(modifier = Modifier.height(64.dp))
                }
            }
        }
    }
}
