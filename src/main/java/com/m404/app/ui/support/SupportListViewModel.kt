/*
 * Drives the support screen by fetching the ticket list and the full FAQ concurrently and
 * publishing the outcome through state. Both load and refresh end in fetchData, and only the FAQ
 * call receives forceRefresh. The ticket result alone decides between Content and Error. A failed
 * FAQ fetch only empties the FAQ groups and sets a status text.
 */
package com.m404.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.FaqApi
import com.m404.shared.api.SupportApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.FaqItemDto
import com.m404.shared.model.TicketListItemDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SupportListViewModel : ViewModel() {

    /**
     * The app's shared client and cache are cast to concrete types, so any other type throws
     * ClassCastException when the view model is created.
     */
    private val supportApi = SupportApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )
    private val faqApi = FaqApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val tickets: List<TicketListItemDto>,
            val faqGroups: Map<String, List<FaqItemDto>> = emptyMap(),
            val isRefreshing: Boolean = false,
            val faqDebug: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchData()
        }
    }

    fun refresh() {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                // Only existing content is kept on screen during a refresh. The new Content built
                // afterwards defaults isRefreshing to false, which clears the flag.
                _state.value = current.copy(isRefreshing = true)
            }
            fetchData(forceRefresh = true)
        }
    }

    private suspend fun fetchData(forceRefresh: Boolean = false) {
        // Load tickets and FAQ in parallel
        val ticketResult = viewModelScope.async { supportApi.listTickets() }
        // Both calls are started before either await, so they run at the same time.
        val faqResult = viewModelScope.async { faqApi.getAll(forceRefresh) }

        val ticketsRes = ticketResult.await()
        val faqRes = faqResult.await()

        // FAQ debug info
        val faqDebug = if (faqRes.isFailure) {
            val e = faqRes.exceptionOrNull()
            "FAQ ERREUR: ${e?.let { it::class.simpleName + ": " + it.message }}"
        } else {
            val data = faqRes.getOrThrow()
            val catCount = data.faq.size
            // For example, categories holding 3 and 4 items give "FAQ OK: 2 categories, 7 items".
            val itemCount = data.faq.values.sumOf { it.size }
            "FAQ OK: $catCount categories, $itemCount items"
        }

        val faqGroups = if (faqRes.isSuccess) faqRes.getOrThrow().faq else emptyMap()

        // A ticket failure replaces the whole screen with Error and discards any FAQ data; a null
        // message falls back to a fixed text.
        ticketsRes
            .onSuccess { response ->
                _state.value = UiState.Content(
                    tickets = response.tickets,
                    faqGroups = faqGroups,
                    faqDebug = faqDebug
                )
            }
            .onFailure { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
    }
}
