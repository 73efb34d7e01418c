/*
 * Runs one checkout screen: it loads cart, currencies, rates, countries and wallet balances from
 * CheckoutApi into a single StateFlow of UiState, lets the form edit the Content snapshot, and
 * posts the order. Lifecycle goes Loading to Content or Error on load, and Content to Success once
 * an order is created; every editor and callback changes state only while it is Content. Changing
 * the country or a shop's zone triggers a debounced shipping estimate whose job is cancelled
 * before the next one starts. The amount helpers at the end derive totals from a Content passed in
 * and never write state.
 */
package com.m404.app.ui.checkout

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.CheckoutApi
import com.m404.shared.model.AvailableShippingZoneDto
import com.m404.shared.model.CartSummaryDto
import com.m404.shared.model.CheckoutRequest
import com.m404.shared.model.CheckoutWalletBalanceDto
import com.m404.shared.model.CountryDto
import com.m404.shared.model.OrderDto
import com.m404.shared.model.PromoDto
import com.m404.shared.model.ShippingEstimateItemDto
import com.m404.shared.model.ValidationResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the checkout state for one screen; all writes go through _state, mostly with update so each
 * change is applied to the latest snapshot.
 */
class CheckoutViewModel : ViewModel() {

    /**
     * Built from the application singleton at construction, so MarketplaceApp.instance must
     * already be initialised when this ViewModel is created.
     */
    private val api = CheckoutApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    /**
     * Starts as Loading; the screen only sees the read-only state below.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Loading starts as soon as the ViewModel exists, so the first collector sees Loading and then
     * Content or Error.
     */
    init {
        load()
    }

    /**
     * Resets to Loading before fetching, unlike refresh, which leaves the current screen visible
     * during the request.
     */
    fun load() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchCheckoutInfo()
        }
    }

    /**
     * On success fetchCheckoutInfo builds a brand-new Content with default form fields, so typed
     * name, address, email, promo code and zone selections are reset too.
     */
    fun refresh() {
        viewModelScope.launch {
            fetchCheckoutInfo()
        }
    }

    /**
     * Only changes the chosen key; rates and wallet balances are already loaded, so
     * getCryptoAmount and getWalletDeduction pick up the new currency with no request.
     */
    fun updateCurrency(currency: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(selectedCurrency = currency) else state
        }
    }

    /**
     * Each field editor removes just its own key from formErrors, so other messages stay visible
     * until the next submit rebuilds the map; the keys must match those written in submitOrder.
     */
    fun updateName(name: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(name = name, formErrors = state.formErrors - "name") else state
        }
    }

    fun updateAddress(address: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(address = address, formErrors = state.formErrors - "address") else state
        }
    }

    fun updateCity(city: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(city = city, formErrors = state.formErrors - "city") else state
        }
    }

    /**
     * The error key here is "postal_code", matching submitOrder, not the property name.
     */
    fun updatePostalCode(postalCode: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(postalCode = postalCode, formErrors = state.formErrors - "postal_code") else state
        }
    }

    /**
     * Zones and selections belong to one country, so both are cleared before the new estimate; the
     * fetch runs even when state is not Content, but its updates then leave state untouched.
     */
    fun updateCountry(country: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(country = country, formErrors = state.formErrors - "country", availableZones = emptyMap(), zoneSelections = emptyMap()) else state
        }
        fetchShippingEstimate(country)
    }

    /**
     * A new pick for a shop overwrites the old one through map addition, then the estimate is
     * redone with all selections.
     */
    fun selectZone(shopId: String, zoneId: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(zoneSelections = state.zoneSelections + (shopId to zoneId)) else state
        }
        // Refetch shipping with updated zone selections
        val current = _state.value
        // Reads the state after the update so the refetch sees the new selection; a blank country
        // means there is nothing to estimate.
        if (current is UiState.Content && current.country.isNotBlank()) {
            fetchShippingEstimate(current.country)
        }
    }

    fun updateNotes(notes: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(notes = notes) else state
        }
    }

    fun updateEmail(email: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(email = email, formErrors = state.formErrors - "email") else state
        }
    }

    fun updatePgpKey(key: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(pgpKey = key) else state
        }
    }

    /**
     * Editing the text does not touch appliedPromo or discount; those change only through
     * applyPromoCode or removePromoCode.
     */
    fun updatePromoCode(code: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(promoCode = code) else state
        }
    }

    /**
     * Applies the typed code to the cart's single shop; results and errors are reported through
     * toastMessage.
     */
    fun applyPromoCode() {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch

            if (current.promoCode.isBlank()) return@launch

            // One id per shop group: a cart with groups for two shops gives size 2 and is refused
            // locally with a toast, with no request sent.
            val shopIds = current.cart.shopGroups.map { it.shop.id }
            if (shopIds.size != 1) {
                _state.value = current.copy(
                    toastMessage = "Les codes promo ne s'appliquent qu'aux commandes d'une seule boutique"
                )
                return@launch
            }

            // Marks the request in flight and clears any old toast before suspending on the
            // network call.
            _state.value = current.copy(isApplyingPromo = true, toastMessage = null)

            api.applyPromo(current.promoCode, shopIds.first())
                .onSuccess { response ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            // Needs both the success flag and a non-null promo; otherwise the
                            // server error text, or a fixed message, is shown and the old promo
                            // stays.
                            if (response.success && response.promo != null) {
                                state.copy(
                                    appliedPromo = response.promo,
                                    discount = response.discount,
                                    isApplyingPromo = false,
                                    toastMessage = response.message
                                )
                            } else {
                                state.copy(
                                    isApplyingPromo = false,
                                    toastMessage = response.error ?: "Code promo invalide"
                                )
                            }
                        } else state
                    }
                }
                .onFailure { error ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            // Callbacks re-check for Content because load could have replaced the
                            // state while the request was running.
                            state.copy(
                                isApplyingPromo = false,
                                toastMessage = error.message ?: "Erreur lors de l'application du code"
                            )
                        } else state
                    }
                }
        }
    }

    /**
     * The request sends no code; on success the local promo, discount and typed code are all
     * cleared, and on failure they are left as they were.
     */
    fun removePromoCode() {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch

            api.removePromo()
                .onSuccess {
                    _state.update { state ->
                        if (state is UiState.Content) {
                            state.copy(
                                appliedPromo = null,
                                discount = 0.0,
                                promoCode = "",
                                toastMessage = "Code promo retire"
                            )
                        } else state
                    }
                }
                .onFailure { error ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            state.copy(toastMessage = error.message ?: "Erreur")
                        } else state
                    }
                }
        }
    }

    /**
     * Validates the form, checks shipping for physical carts, then creates the order; each early
     * exit keeps the user on Content.
     */
    fun submitOrder() {
        viewModelScope.launch {
            val current = _state.value
            if (current !is UiState.Content) return@launch

            // Validate
            val errors = mutableMapOf<String, String>()
            // Digital carts need only a well-formed email (Android's Patterns.EMAIL_ADDRESS);
            // physical carts need all five address fields and skip email.
            if (current.isDigitalCart) {
                if (current.email.isBlank()) errors["email"] = "L'email est requis"
                else if (!Patterns.EMAIL_ADDRESS.matcher(current.email).matches()) errors["email"] = "Adresse email invalide"
            } else {
                if (current.name.isBlank()) errors["name"] = "Le nom est requis"
                if (current.address.isBlank()) errors["address"] = "L'adresse est requise"
                if (current.city.isBlank()) errors["city"] = "La ville est requise"
                if (current.postalCode.isBlank()) errors["postal_code"] = "Le code postal est requis"
                if (current.country.isBlank()) errors["country"] = "Le pays est requis"
            }

            // The new map replaces formErrors entirely, so errors for fields that are now valid
            // disappear.
            if (errors.isNotEmpty()) {
                _state.value = current.copy(formErrors = errors)
                return@launch
            }

            // Check shipping is available (physical only)
            if (!current.isDigitalCart && !current.shippingFetched) {
                // Reached when no estimate has finished for the current country: blank country,
                // request still pending, or a failed request, all of which leave shippingFetched
                // false.
                _state.value = current.copy(toastMessage = "Veuillez selectionner un pays de livraison")
                return@launch
            }
            // An invalid estimate sets shippingFetched true with errors, so this separate check
            // reports shipping unavailable instead of asking for a country.
            if (!current.isDigitalCart && current.shippingErrors.isNotEmpty()) {
                _state.value = current.copy(toastMessage = "Livraison non disponible pour ce pays")
                return@launch
            }

            // Clears form errors and toast here because validation passed; isSubmitting stays true
            // until a callback resets it or Success replaces Content.
            _state.value = current.copy(isSubmitting = true, formErrors = emptyMap(), toastMessage = null)

            // Digital orders omit address fields and zones; blank notes and PGP key, and an empty
            // zone map, are sent as null rather than empty values.
            val request = if (current.isDigitalCart) {
                CheckoutRequest(
                    selectedCurrency = current.selectedCurrency,
                    notes = current.notes.ifBlank { null },
                    useWalletBalance = current.useWalletBalance,
                    email = current.email,
                    pgpKey = current.pgpKey.ifBlank { null }
                )
            } else {
                CheckoutRequest(
                    selectedCurrency = current.selectedCurrency,
                    name = current.name,
                    address = current.address,
                    city = current.city,
                    postalCode = current.postalCode,
                    country = current.country,
                    notes = current.notes.ifBlank { null },
                    useWalletBalance = current.useWalletBalance,
                    zoneSelections = current.zoneSelections.ifEmpty { null }
                )
            }

            api.createOrder(request)
                .onSuccess { response ->
                    val order = response.order
                    // Success replaces Content, so later editor calls no longer change state; the
                    // UI config refetch is only started once the order exists.
                    if (response.success && order != null) {
                        _state.value = UiState.Success(order)
                        // Refresh the UI config once the order is placed
                        MarketplaceApp.instance.uiConfigManager.fetchConfig()
                    } else {
                        // Uses update with a Content check, since state may have changed during
                        // the request; a missing order with success set is treated as an error.
                        _state.update { state ->
                            if (state is UiState.Content) {
                                state.copy(
                                    isSubmitting = false,
                                    toastMessage = response.error ?: "Erreur lors de la creation de la commande"
                                )
                            } else state
                        }
                    }
                }
                .onFailure { error ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            state.copy(
                                isSubmitting = false,
                                toastMessage = error.message ?: "Erreur lors de la creation de la commande"
                            )
                        } else state
                    }
                }
        }
    }

    /**
     * Only flips the flag; the deduction itself is computed on demand by getWalletDeduction.
     */
    fun toggleWalletBalance() {
        _state.update { state ->
            if (state is UiState.Content) {
                state.copy(useWalletBalance = !state.useWalletBalance)
            } else state
        }
    }

    fun clearToastMessage() {
        _state.update { state ->
            if (state is UiState.Content) state.copy(toastMessage = null) else state
        }
    }

    /**
     * Converts the total by dividing by the selected currency's rate: total 120 with rate 40000
     * gives 0.003; a missing or non-positive rate yields 0.0 instead of dividing.
     */
    fun getCryptoAmount(content: UiState.Content): Double {
        val total = getTotal(content)
        val rate = content.rates[content.selectedCurrency]
        return if (rate != null && rate > 0.0) total / rate else 0.0
    }

    /**
     * Capped at the amount due: available 0.005 against a crypto total of 0.003 deducts 0.003; no
     * balance entry for the currency, or the toggle off, deducts nothing.
     */
    fun getWalletDeduction(content: UiState.Content): Double {
        if (!content.useWalletBalance) return 0.0
        val balance = content.walletBalances[content.selectedCurrency] ?: return 0.0
        val cryptoTotal = getCryptoAmount(content)
        return minOf(balance.available, cryptoTotal)
    }

    /**
     * Clamped at zero, so a balance larger than the total never gives a negative amount to pay.
     */
    fun getCryptoAmountAfterWallet(content: UiState.Content): Double {
        return (getCryptoAmount(content) - getWalletDeduction(content)).coerceAtLeast(0.0)
    }

    /**
     * Requires the toggle as well as a zero remainder, so a zero amount alone does not count as
     * wallet-paid.
     */
    fun isFullyPaidByWallet(content: UiState.Content): Boolean {
        return content.useWalletBalance && getCryptoAmountAfterWallet(content) <= 0.0
    }

    /**
     * Null shipping counts as 0: subtotal 100, shipping 10 and discount 15 give 95.
     */
    fun getTotal(content: UiState.Content): Double {
        val shipping = content.shippingTotal ?: 0.0
        return content.cart.subtotal + shipping - content.discount
    }

    /**
     * Holds the latest estimate job so a newer country or zone change can cancel it.
     */
    private var shippingEstimateJob: Job? = null

    /**
     * Cancels any earlier estimate first, so a slower older job still in its delay cannot write
     * its result.
     */
    private fun fetchShippingEstimate(country: String) {
        shippingEstimateJob?.cancel()
        // A blank country resets all shipping fields and marks shipping as not fetched, which
        // makes submitOrder ask for a country.
        if (country.isBlank()) {
            _state.update { state ->
                if (state is UiState.Content) {
                    state.copy(
                        shippingTotal = null,
                        shippingItems = emptyList(),
                        shippingErrors = emptyList(),
                        isLoadingShipping = false,
                        shippingFetched = false
                    )
                } else state
            }
            return
        }
        shippingEstimateJob = viewModelScope.launch {
            _state.update { state ->
                if (state is UiState.Content) {
                    // Clears old errors and shows loading immediately, before the debounce wait.
                    state.copy(isLoadingShipping = true, shippingErrors = emptyList())
                } else state
            }
            // Calls within 300 ms cancel this job during the wait, so only the last one reaches
            // the network.
            delay(300) // debounce
            // Selections are read after the delay, so zone picks made during the wait are
            // included.
            val zoneSelections = (_state.value as? UiState.Content)?.zoneSelections ?: emptyMap()
            api.getShippingEstimate(country, zoneSelections)
                .onSuccess { response ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            if (response.valid) {
                                // Auto-select default zones for shops without user selection
                                val autoSelections = state.zoneSelections.toMutableMap()
                                // Keeps user picks and fills only missing shops with their first
                                // zone flagged selected: with shop A picked and shop B offering
                                // zones where the second is flagged, B gets that second zone's id.
                                for ((shopId, zones) in response.availableZones) {
                                    if (shopId !in autoSelections) {
                                        val defaultZone = zones.firstOrNull { it.selected }
                                        if (defaultZone != null) {
                                            autoSelections[shopId] = defaultZone.id
                                        }
                                    }
                                }
                                state.copy(
                                    shippingTotal = response.shippingTotal,
                                    shippingItems = response.items,
                                    shippingErrors = emptyList(),
                                    isLoadingShipping = false,
                                    shippingFetched = true,
                                    availableZones = response.availableZones,
                                    zoneSelections = autoSelections
                                )
                            } else {
                                // Marks shipping as fetched but keeps the errors, so submitOrder
                                // blocks with the unavailable message; zone selections are kept.
                                state.copy(
                                    shippingTotal = null,
                                    shippingItems = emptyList(),
                                    shippingErrors = response.errors,
                                    isLoadingShipping = false,
                                    shippingFetched = true,
                                    availableZones = emptyMap()
                                )
                            }
                        } else state
                    }
                }
                .onFailure { error ->
                    _state.update { state ->
                        if (state is UiState.Content) {
                            // A request failure leaves shippingFetched false, so submitOrder asks
                            // for a country again rather than reporting unavailability.
                            state.copy(
                                isLoadingShipping = false,
                                shippingErrors = listOf(error.message ?: "Erreur de calcul des frais de livraison"),
                                shippingFetched = false,
                                shippingTotal = null,
                                shippingItems = emptyList(),
                                availableZones = emptyMap()
                            )
                        } else state
                    }
                }
        }
    }

    /**
     * Replaces the whole state with fresh Content or an Error; it is used both for the initial
     * load and for refresh.
     */
    private suspend fun fetchCheckoutInfo() {
        api.getCheckoutInfo()
            .onSuccess { response ->
                val isDigital = response.isDigitalCart
                // Only the values of the currencies map are kept; the keys are dropped.
                val currencies = response.currencies.values.toList()
                // The first value becomes the default selection, falling back to "BTC" when the
                // map is empty.
                val firstCurrency = response.currencies.values.firstOrNull() ?: "BTC"
                // Digital carts start with shipping 0.0 and shippingFetched true, so submitOrder
                // skips the shipping checks and totals include no shipping.
                _state.value = UiState.Content(
                    cart = response.cart,
                    currencies = currencies,
                    rates = response.rates,
                    countries = response.countries,
                    validation = response.validation,
                    appliedPromo = response.appliedPromo,
                    discount = response.discount,
                    selectedCurrency = firstCurrency,
                    shippingTotal = if (isDigital) 0.0 else null,
                    shippingFetched = isDigital,
                    walletBalances = response.walletBalances,
                    isDigitalCart = isDigital
                )
            }
            .onFailure { error ->
                _state.value = UiState.Error(error.message ?: "Erreur lors du chargement")
            }
    }

    /**
     * Screen states: Loading until the first fetch ends, Error with a message, editable Content,
     * and Success holding the created order.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        /**
         * One immutable snapshot of the whole form plus loaded data; every change is made through
         * copy, and formErrors is keyed by the field keys used in submitOrder.
         */
        data class Content(
            val cart: CartSummaryDto,
            val currencies: List<String>,
            val rates: Map<String, Double>,
            val countries: List<CountryDto>,
            val validation: ValidationResult,
            val appliedPromo: PromoDto? = null,
            val discount: Double = 0.0,
            val selectedCurrency: String = "BTC",
            val name: String = "",
            val address: String = "",
            val city: String = "",
            val postalCode: String = "",
            val country: String = "",
            val notes: String = "",
            val promoCode: String = "",
            val isSubmitting: Boolean = false,
            val isApplyingPromo: Boolean = false,
            val toastMessage: String? = null,
            val formErrors: Map<String, String> = emptyMap(),
            val shippingTotal: Double? = null,
            val shippingItems: List<ShippingEstimateItemDto> = emptyList(),
            val shippingErrors: List<String> = emptyList(),
            val isLoadingShipping: Boolean = false,
            val shippingFetched: Boolean = false,
            val walletBalances: Map<String, CheckoutWalletBalanceDto> = emptyMap(),
            val useWalletBalance: Boolean = false,
            val availableZones: Map<String, List<AvailableShippingZoneDto>> = emptyMap(),
            val zoneSelections: Map<String, String> = emptyMap(),
            val isDigitalCart: Boolean = false,
            val email: String = "",
            val pgpKey: String = ""
        ) : UiState()
        /**
         * Terminal for this ViewModel: no method moves state out of Success except load or
         * refresh.
         */
        data class Success(val order: OrderDto) : UiState()
    }
}
