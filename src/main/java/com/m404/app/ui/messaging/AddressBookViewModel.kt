/*
 * Builds the address-book screen state from two server calls made concurrently: the user's
 * contacts and up to 50 recent conversation partners. Contacts are split into favorites and the
 * rest, partners who are already contacts are dropped, and online users from both lists are
 * summed. loadData swaps the state to Loading and then to Content or Error, while refresh and
 * refreshContacts act only on a Content state already shown. Favorite, remove and add actions call
 * the server, then re-fetch through refreshContacts on success or put the error text into
 * actionMessage, which clearMessage resets.
 */
package com.m404.app.ui.messaging

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ThreadApi
import com.m404.shared.api.ContactApi
import com.m404.shared.model.ContactDto
import com.m404.shared.model.UserSearchItem
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AddressBookViewModel : ViewModel() {

    private val app = MarketplaceApp.instance
    private val contactApi = ContactApi(app.httpClient, app.apiCacheManager)
    private val threadApi = ThreadApi(app.httpClient, app.apiCacheManager)

    /**
     * Exactly one of these states is exposed at a time, and every method other than loadData
     * leaves Loading and Error untouched.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val favorites: List<ContactDto> = emptyList(),
            val contacts: List<ContactDto> = emptyList(),
            val conversationPartners: List<UserSearchItem> = emptyList(),
            val searchQuery: String = "",
            val onlineCount: Int = 0,
            val actionMessage: String? = null,
            val isRefreshing: Boolean = false
        ) : UiState() {
            /**
             * Conversation partners are not included, so with 2 favorites, 3 other contacts and 4
             * partners this gives 5.
             */
            val contactCount: Int get() = favorites.size + contacts.size
        }
        data class Error(val message: String) : UiState()
    }

    /**
     * The screen starts in Loading, and init fills it at once.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    init {
        loadData()
    }

    fun loadData() {
        viewModelScope.launch {
            _state.value = UiState.Loading

            // Charger les contacts et les interlocuteurs récents en parallèle
            val contactsDeferred = async { contactApi.getContacts() }
            val recentDeferred = async { threadApi.getRecentContacts(50) }

            val contactsResult = contactsDeferred.await()
            // Both requests run together, so total wait is roughly the slower of the two.
            val recentResult = recentDeferred.await()

            contactsResult.onSuccess { response ->
                val favorites = response.contacts.filter { it.isFavorite }
                val contacts = response.contacts.filter { !it.isFavorite }
                // Contacts without an otherUser add no id, so no partner can be filtered out on
                // their account.
                val contactUserIds = response.contacts.mapNotNull { it.otherUser?.id }.toSet()

                // Filtrer les interlocuteurs pour exclure ceux déjà présents dans les contacts
                val recentUsers = recentResult.getOrNull()?.users ?: emptyList()
                // A failed recent-contacts call becomes an empty list, so only a failed contacts
                // call leads to Error. Example: contacts for users A and B plus recent users A and
                // C leave only C as a partner.
                val conversationPartners = recentUsers.filter { it.id !in contactUserIds }

                val contactsOnline = response.contacts.count { it.otherUser?.isOnline == true }
                val partnersOnline = conversationPartners.count { it.isOnline }
                // Since partners already exclude contact ids, nobody is counted twice. Two online
                // contacts and one online partner give 3.
                val onlineCount = contactsOnline + partnersOnline

                // A new Content is built rather than copied, so the search query, action message
                // and refreshing flag go back to their defaults.
                _state.value = UiState.Content(
                    favorites = favorites,
                    contacts = contacts,
                    conversationPartners = conversationPartners,
                    onlineCount = onlineCount
                )
            }.onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur de chargement")
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // If the screen is in Loading or Error, the function does nothing.
            val current = _state.value as? UiState.Content ?: return@launch
            _state.value = current.copy(isRefreshing = true)

            val contactsDeferred = async { contactApi.getContacts(true) }
            val recentDeferred = async { threadApi.getRecentContacts(50) }

            val contactsResult = contactsDeferred.await()
            val recentResult = recentDeferred.await()

            // On failure the old lists stay in place, no message is shown, and only isRefreshing
            // is switched off.
            contactsResult.onSuccess { response ->
                val favorites = response.contacts.filter { it.isFavorite }
                val contacts = response.contacts.filter { !it.isFavorite }
                val contactUserIds = response.contacts.mapNotNull { it.otherUser?.id }.toSet()

                val recentUsers = recentResult.getOrNull()?.users ?: emptyList()
                val conversationPartners = recentUsers.filter { it.id !in contactUserIds }

                val contactsOnline = response.contacts.count { it.otherUser?.isOnline == true }
                val partnersOnline = conversationPartners.count { it.isOnline }

                // Because a new Content is built, isRefreshing returns to false and any pending
                // actionMessage is dropped.
                _state.value = UiState.Content(
                    favorites = favorites,
                    contacts = contacts,
                    conversationPartners = conversationPartners,
                    searchQuery = (_state.value as? UiState.Content)?.searchQuery ?: current.searchQuery,
                    onlineCount = contactsOnline + partnersOnline
                )
            }.onFailure {
                (_state.value as? UiState.Content)?.let { _state.value = it.copy(isRefreshing = false) }
            }
        }
    }

    /**
     * Only the query is stored, and the lists stay whole. Matching against searchQuery is left to
     * whoever reads the state.
     */
    fun filterLocally(query: String) {
        val current = _state.value as? UiState.Content ?: return
        // Filtrage local sans requête API
        _state.value = current.copy(searchQuery = query)
    }

    fun toggleFavorite(contactId: String) {
        viewModelScope.launch {
            // If the call fails while the screen is not Content, the error is dropped without
            // being shown.
            contactApi.toggleFavorite(contactId).onSuccess {
                refreshContacts()
            }.onFailure { e ->
                val current = _state.value as? UiState.Content ?: return@launch
                _state.value = current.copy(actionMessage = e.message)
            }
        }
    }

    fun removeContact(contactId: String) {
        viewModelScope.launch {
            contactApi.removeContact(contactId).onSuccess {
                refreshContacts()
            }.onFailure { e ->
                val current = _state.value as? UiState.Content ?: return@launch
                _state.value = current.copy(actionMessage = e.message)
            }
        }
    }

    fun addContact(userId: String) {
        viewModelScope.launch {
            contactApi.addContact(userId).onSuccess {
                refreshContacts()
            }.onFailure { e ->
                val current = _state.value as? UiState.Content ?: return@launch
                _state.value = current.copy(actionMessage = e.message)
            }
        }
    }

    /**
     * Callers should invoke this after showing actionMessage so that the same message is not shown
     * again.
     */
    fun clearMessage() {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(actionMessage = null)
    }

    /**
     * This works differently from refresh. It never sets isRefreshing, and it copies the current
     * Content, so the query and any message survive. A failed contacts call changes nothing.
     */
    private fun refreshContacts() {
        viewModelScope.launch {
            val contactsDeferred = async { contactApi.getContacts(true) }
            val recentDeferred = async { threadApi.getRecentContacts(50) }

            val contactsResult = contactsDeferred.await()
            val recentResult = recentDeferred.await()

            contactsResult.onSuccess { response ->
                val current = _state.value as? UiState.Content ?: return@launch
                val favorites = response.contacts.filter { it.isFavorite }
                val contacts = response.contacts.filter { !it.isFavorite }
                val contactUserIds = response.contacts.mapNotNull { it.otherUser?.id }.toSet()

                val recentUsers = recentResult.getOrNull()?.users ?: emptyList()
                val conversationPartners = recentUsers.filter { it.id !in contactUserIds }

                val contactsOnline = response.contacts.count { it.otherUser?.isOnline == true }
                val partnersOnline = conversationPartners.count { it.isOnline }

                _state.value = current.copy(
                    favorites = favorites,
                    contacts = contacts,
                    conversationPartners = conversationPartners,
                    onlineCount = contactsOnline + partnersOnline
                )
            }
        }
    }
}
