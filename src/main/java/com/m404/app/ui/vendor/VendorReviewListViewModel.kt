/*
 * Drives a paged, filterable list of vendor reviews with inline replying, publishing every screen
 * change through one StateFlow of UiState. Loading, refreshing, filtering and paging launch
 * coroutines that call fetchReviews or fetchMoreReviews on VendorReviewApi, and the result
 * replaces the state. The rating and replied filters live in fields shared with those helpers,
 * which drop any response whose filters no longer match the fields. Reply editing only acts while
 * the state is Content, and a successful submitReply reloads page one.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorReviewApi
import com.m404.shared.model.PaginationDto
import com.m404.shared.model.VendorReviewDto
import com.m404.shared.model.VendorReviewStatsDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorReviewListViewModel : ViewModel() {

    /**
     * The cast throws ClassCastException when the view model is built if the app's client is not a
     * PlatformHttpClient.
     */
    private val api = VendorReviewApi(MarketplaceApp.getInstance().httpClient as PlatformHttpClient)

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * These filters are reused by load, refresh and loadMore, and the fetch helpers compare
     * against them to discard stale responses.
     */
    private var currentRating: Int? = null
    private var currentReplied: String? = null

    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Empty(
            val selectedRating: Int? = null,
            val selectedReplied: String? = null
        ) : UiState()

        /**
         * Holds both the list data and the reply draft, so copy can change one without losing the
         * other.
         */
        data class Content(
            val reviews: List<VendorReviewDto>,
            val pagination: PaginationDto,
            val stats: VendorReviewStatsDto,
            val ratingDistribution: Map<String, Int>,
            val selectedRating: Int? = null,
            val selectedReplied: String? = null,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val replyingToId: String? = null,
            val replyText: String = "",
            val isSubmittingReply: Boolean = false,
            val replyError: String? = null
        ) : UiState()
    }

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchReviews(currentRating, currentReplied, page = 1)
        }
    }

    /**
     * Keeps the current list visible with isRefreshing set instead of going to Loading; the fresh
     * Content built by fetchReviews has isRefreshing back at its default false. From any other
     * state it simply fetches with no indicator.
     */
    fun refresh() {
        val current = _state.value
        if (current is UiState.Content) {
            _state.value = current.copy(isRefreshing = true)
        }
        viewModelScope.launch {
            fetchReviews(currentRating, currentReplied, page = 1)
        }
    }

    fun loadMore() {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch
            // The isLoadingMore flag stops a second request for the same page while one is in
            // flight.
            if (current.isLoadingMore) return@launch

            val nextPage = current.pagination.currentPage + 1
            // Example: currentPage 3 and lastPage 3 give nextPage 4, which is past the end, so
            // nothing is fetched.
            if (nextPage > current.pagination.lastPage) return@launch

            _state.value = current.copy(isLoadingMore = true)
            fetchMoreReviews(currentRating, currentReplied, nextPage)
        }
    }

    fun filterByRating(rating: Int?) {
        // The field is set before launching so that a response still arriving for the old rating
        // fails the filter check in fetchReviews and is ignored.
        currentRating = rating
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchReviews(rating, currentReplied, page = 1)
        }
    }

    fun filterByReplied(replied: String?) {
        currentReplied = replied
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchReviews(currentRating, replied, page = 1)
        }
    }

    fun startReply(reviewId: String) {
        // Opening a reply clears any earlier draft text and error; outside Content this does
        // nothing.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(
            replyingToId = reviewId,
            replyText = "",
            replyError = null
        )
    }

    fun cancelReply() {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(
            replyingToId = null,
            replyText = "",
            replyError = null
        )
    }

    fun updateReplyText(text: String) {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(
            replyText = text,
            replyError = null
        )
    }

    fun submitReply() {
        val current = _state.value as? UiState.Content ?: return
        // Submitting needs a target review, non-blank text and no submission already running.
        val reviewId = current.replyingToId ?: return
        if (current.replyText.isBlank()) return
        if (current.isSubmittingReply) return

        viewModelScope.launch {
            _state.value = current.copy(isSubmittingReply = true, replyError = null)

            api.reply(reviewId, current.replyText)
                .onSuccess { response ->
                    if (response.success) {
                        // Success - refresh the list to get updated data
                        (_state.value as? UiState.Content)?.let {
                            // Reads the latest state rather than the snapshot taken before the
                            // request, then reloads page one so the new reply appears.
                            _state.value = it.copy(
                                replyingToId = null,
                                replyText = "",
                                isSubmittingReply = false
                            )
                        }
                        // Refresh to show the new reply
                        fetchReviews(currentRating, currentReplied, page = 1)
                    } else {
                        // API returned error
                        val currentState = _state.value as? UiState.Content ?: return@launch
                        // Falls back to a fixed message when the server gives no error text.
                        _state.value = currentState.copy(
                            isSubmittingReply = false,
                            replyError = response.error ?: "Erreur lors de l'envoi"
                        )
                    }
                }
                .onFailure { throwable ->
                    val currentState = _state.value as? UiState.Content ?: return@launch
                    _state.value = currentState.copy(
                        isSubmittingReply = false,
                        replyError = throwable.message ?: "Erreur lors de l'envoi"
                    )
                }
        }
    }

    /**
     * Builds a brand-new Empty or Content, so paging flags and any reply draft are reset. Example:
     * a request made with rating 4 returns after the user picked 5; currentRating is 5, so the
     * result is dropped and the later fetch sets the state.
     */
    private suspend fun fetchReviews(rating: Int?, replied: String?, page: Int) {
        api.getReviews(rating = rating, replied = replied, page = page)
            .onSuccess { response ->
                // A fetch for filters changed meanwhile shows nothing: the later fetch shows its own.
                if (rating != currentRating || replied != currentReplied) return@onSuccess
                if (response.reviews.isEmpty()) {
                    _state.value = UiState.Empty(
                        selectedRating = rating,
                        selectedReplied = replied
                    )
                } else {
                    _state.value = UiState.Content(
                        reviews = response.reviews,
                        pagination = response.pagination,
                        stats = response.stats,
                        ratingDistribution = response.ratingDistribution,
                        selectedRating = rating,
                        selectedReplied = replied
                    )
                }
            }
            .onFailure { throwable ->
                if (rating != currentRating || replied != currentReplied) return@onFailure
                _state.value = UiState.Error(throwable.message ?: "Erreur lors du chargement")
            }
    }

    private suspend fun fetchMoreReviews(rating: Int?, replied: String?, page: Int) {
        // The state is captured before the request, and the new page is appended to that capture.
        val current = _state.value as? UiState.Content ?: return

        api.getReviews(rating = rating, replied = replied, page = page)
            .onSuccess { response ->
                if (rating != currentRating || replied != currentReplied) return@onSuccess
                // Example: 20 loaded reviews plus 20 from page 2 give 40, and the new pagination
                // makes the next loadMore ask for page 3.
                _state.value = current.copy(
                    reviews = current.reviews + response.reviews,
                    pagination = response.pagination,
                    isLoadingMore = false
                )
            }
            .onFailure {
                // A failed page only clears isLoadingMore and shows no error, so the list stays as
                // it was and the same page can be requested again.
                if (rating != currentRating || replied != currentReplied) return@onFailure
                // Silently fail for pagination, just stop loading
                _state.value = current.copy(isLoadingMore = false)
            }
    }
}
