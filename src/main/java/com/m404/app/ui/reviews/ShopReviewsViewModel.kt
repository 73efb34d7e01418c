/*
 * Holds the state of a shop's review screen, fetching reviews page by page from the shop API and
 * sending review reports through the review API. load and refresh fetch page one and replace the
 * whole state with Content or Error, while loadMore appends the next page onto the existing
 * Content. A generation counter, raised by load and refresh, lets a loadMore result that started
 * before them be dropped. reportReview and clearReportSuccess only change fields of Content and
 * leave Loading or Error as they are.
 */
package com.m404.app.ui.reviews

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.ReviewApi
import com.m404.shared.api.ShopApi
import com.m404.shared.model.ReportReviewRequest
import com.m404.shared.model.ReviewDto
import com.m404.shared.model.ShopReviewsShopDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShopReviewsViewModel : ViewModel() {

    private val shopApi = ShopApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)
    private val reviewApi = ReviewApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val shop: ShopReviewsShopDto,
            val reviews: List<ReviewDto>,
            val currentPage: Int = 1,
            val lastPage: Int = 1,
            val isRefreshing: Boolean = false,
            val isLoadingMore: Boolean = false,
            val hasMore: Boolean = false,
            val reportingReviewId: String? = null,
            val reportSuccess: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var currentSlug: String? = null
    /**
     * Raised by load and refresh; loadMore captures it before its request and applies the page
     * only if it is unchanged when the response arrives.
     */
    private var loadGeneration = 0

    fun load(slug: String) {
        currentSlug = slug
        // Raising the counter here, before launching, makes any loadMore already in flight discard
        // its page even if that page arrives after this load.
        loadGeneration++
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchReviews(slug, page = 1)
        }
    }

    fun refresh() {
        // Without a prior load there is no slug, so refresh does nothing.
        val slug = currentSlug ?: return
        loadGeneration++
        viewModelScope.launch {
            // Keeps the current reviews visible while refreshing; the Content built in
            // fetchReviews then replaces them, which puts isRefreshing back to its default of
            // false.
            _state.update { current ->
                if (current is UiState.Content) current.copy(isRefreshing = true) else current
            }
            fetchReviews(slug, page = 1)
        }
    }

    fun loadMore() {
        val slug = currentSlug ?: return
        val current = _state.value
        // Returns early if the state is not Content, a page is already loading, or the last page
        // has been reached.
        if (current !is UiState.Content || current.isLoadingMore || !current.hasMore) return
        val generation = loadGeneration

        viewModelScope.launch {
            _state.value = current.copy(isLoadingMore = true)
            // For example, with currentPage 2 this requests page 3; if the response reports
            // currentPage 3 and lastPage 3, hasMore becomes false and later calls stop at the
            // guard.
            val nextPage = current.currentPage + 1
            shopApi.getShopReviews(slug, nextPage).fold(
                onSuccess = { data ->
                    _state.update { ui ->
                        if (ui is UiState.Content && generation == loadGeneration) {
                            // Appends the next page only while the state is still `Content` and no
                            // load or refresh has started since; otherwise the page is dropped.
                            ui.copy(
                                reviews = ui.reviews + data.reviews.data,
                                currentPage = data.reviews.currentPage,
                                lastPage = data.reviews.lastPage,
                                isLoadingMore = false,
                                hasMore = data.reviews.currentPage < data.reviews.lastPage
                            )
                        } else ui
                    }
                },
                onFailure = {
                    _state.update { ui ->
                        if (ui is UiState.Content && generation == loadGeneration) ui.copy(isLoadingMore = false) else ui
                    }
                }
            )
        }
    }

    fun reportReview(reviewId: String, reason: String, description: String) {
        viewModelScope.launch {
            // A second report started before the first finishes overwrites this id, and whichever
            // request completes first clears it.
            _state.update { current ->
                if (current is UiState.Content) current.copy(reportingReviewId = reviewId) else current
            }

            // On success an existing reportSuccess message is kept rather than replaced; on
            // failure only reportingReviewId is cleared and no error is stored.
            reviewApi.reportReview(reviewId, ReportReviewRequest(reason, description)).fold(
                onSuccess = {
                    _state.update { current ->
                        if (current is UiState.Content) current.copy(
                            reportingReviewId = null,
                            reportSuccess = current.reportSuccess ?: "Signalement envoye"
                        ) else current
                    }
                },
                onFailure = {
                    _state.update { current ->
                        if (current is UiState.Content) current.copy(reportingReviewId = null) else current
                    }
                }
            )
        }
    }

    /**
     * Until this runs, later successful reports keep the existing message instead of setting a new
     * one.
     */
    fun clearReportSuccess() {
        _state.update { current ->
            if (current is UiState.Content) current.copy(reportSuccess = null) else current
        }
    }

    /**
     * Builds a fresh Content, so reportSuccess, reportingReviewId and the loading flags return to
     * their defaults; on failure any loaded reviews are replaced by Error. With currentPage 1 and
     * lastPage 4, hasMore is true.
     */
    private suspend fun fetchReviews(slug: String, page: Int) {
        shopApi.getShopReviews(slug, page).fold(
            onSuccess = { data ->
                _state.value = UiState.Content(
                    shop = data.shop,
                    reviews = data.reviews.data,
                    currentPage = data.reviews.currentPage,
                    lastPage = data.reviews.lastPage,
                    hasMore = data.reviews.currentPage < data.reviews.lastPage
                )
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            }
        )
    }
}
