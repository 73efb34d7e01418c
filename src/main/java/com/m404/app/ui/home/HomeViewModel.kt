/*
 * Holds the home screen state as a StateFlow and fills it from HomeApi. load shows a full Loading
 * state before fetching, while refresh keeps the current content visible, marks it refreshing and
 * asks for a forced fetch. Both paths end in fetchHome, which replaces the state with new Content
 * or an Error and hands the listed products to the image preloader. The state stays Loading until
 * load or refresh is called.
 */
package com.m404.app.ui.home

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import coil.Coil

import com.m404.app.MarketplaceApp
import com.m404.app.data.cache.ProductImagePreloader
import com.m404.shared.api.HomeApi
import com.m404.shared.model.HomeCategoryDto
import com.m404.shared.model.HomeProductDto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val featuredCategories: List<HomeCategoryDto>,
            val recentProducts: List<HomeProductDto>,
            val popularProducts: List<HomeProductDto>,
            val isRefreshing: Boolean = false,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Built once per view model from the application singleton's shared HTTP client and cache
     * manager.
     */
    private val api = HomeApi(
        MarketplaceApp.getInstance().httpClient,
        MarketplaceApp.getInstance().apiCacheManager,
    )
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchHome()
        }
    }

    /** Pull-to-refresh: soft refresh — keeps existing data visible while in-flight. */
    fun refresh() {
        viewModelScope.launch {
            // When the state is Loading or Error there is no content to flag, but the forced fetch
            // below still runs.
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }
            fetchHome(forceRefresh = true)
        }
    }

    /**
     * Success builds a new Content whose isRefreshing defaults to false, which ends the pull
     * indicator. Failure replaces the whole state with Error, including content that stayed
     * visible during a refresh.
     */
    private suspend fun fetchHome(forceRefresh: Boolean = false) {
        api.getHome(forceRefresh).fold(
            onSuccess = { data ->
                _state.value = UiState.Content(
                    featuredCategories = data.featuredCategories,
                    recentProducts = data.recentProducts,
                    popularProducts = data.popularProducts,
                )
                // Pre-warm the Coil cache for every product thumbnail shown on this screen.
                val appContext: Context = MarketplaceApp.getInstance()
                ProductImagePreloader.preloadHomeProducts(
                    context = appContext,
                    imageLoader = Coil.imageLoader(appContext),
                    products = data.recentProducts + data.popularProducts,
                    scope = viewModelScope,
                )
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            },
        )
    }
}
