/*
 * Runs a vendor shop form that either starts blank for creating a shop or loads the existing shop
 * for editing, then checks the name and sends a create or update request. All screen state lives
 * in one StateFlow that moves from Loading to Form, Error or Success. Each update and set method
 * copies one change into the current Form and does nothing in any other state. initialize must be
 * called first, since the flow starts in Loading and only initialize or retry leave it.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.data.api.VendorDashboardApi
import com.m404.shared.model.VendorShopCreateRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorShopFormViewModel : ViewModel() {

    /**
     * Built from the application singleton at construction, so MarketplaceApp.instance must
     * already be set when this ViewModel is created.
     */
    private val api = VendorDashboardApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    /**
     * Makes repeated initialize calls do nothing after the first; only retry clears it.
     */
    private var initialized = false

    sealed class UiState {
        data object Loading : UiState()
        /**
         * Keeps the server's current image URLs apart from newly picked image bytes; the new*
         * fields stay null until the user picks an image.
         */
        data class Form(
            val isCreateMode: Boolean = true,
            val name: String = "",
            val description: String = "",
            val template: String = "default",
            val accentColor: String = "#3b82f6",
            val currentBannerUrl: String? = null,
            val currentAvatarUrl: String? = null,
            val newBannerBytes: ByteArray? = null,
            val newBannerFileName: String? = null,
            val newBannerMimeType: String? = null,
            val newAvatarBytes: ByteArray? = null,
            val newAvatarFileName: String? = null,
            val newAvatarMimeType: String? = null,
            val isSubmitting: Boolean = false,
            val nameError: String? = null,
            val serverError: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
        data object Success : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Accepts one or more ASCII letters, digits, whitespace, hyphens or underscores: "Ma
     * Boutique-2" matches, while "Café" fails because é is outside a-z.
     */
    private val nameRegex = Regex("^[a-zA-Z0-9\\s\\-_]+$")

    fun initialize(isCreateMode: Boolean) {
        if (initialized) return
        initialized = true

        if (isCreateMode) {
            _state.value = UiState.Form(isCreateMode = true)
        } else {
            loadShop()
        }
    }

    private fun loadShop() {
        viewModelScope.launch {
            // Set again here so a retry after Error shows Loading while the request runs.
            _state.value = UiState.Loading
            api.getShop()
                .onSuccess { response ->
                    val shop = response.shop
                    // A successful response without a shop becomes an Error screen instead of an
                    // empty edit form.
                    if (shop == null) {
                        _state.value = UiState.Error("Aucune boutique trouvée.")
                        return@launch
                    }
                    // Null optional fields fall back to the same defaults as the Form constructor.
                    _state.value = UiState.Form(
                        isCreateMode = false,
                        name = shop.name,
                        description = shop.description ?: "",
                        template = shop.template ?: "default",
                        accentColor = shop.accentColor ?: "#3b82f6",
                        currentBannerUrl = shop.bannerImage,
                        currentAvatarUrl = shop.avatarImage
                    )
                }
                .onFailure { e ->
                    _state.value = UiState.Error(e.message ?: "Erreur inconnue")
                }
        }
    }

    /**
     * Always reloads in edit mode, because create mode never reaches Error: loadShop is the only
     * method that sets it.
     */
    fun retry() {
        initialized = false
        initialize(isCreateMode = false)
    }

    fun updateName(name: String) {
        val current = _state.value as? UiState.Form ?: return
        // Clears both error messages, so a stale message disappears as soon as the user types.
        _state.value = current.copy(name = name, nameError = null, serverError = null)
    }

    fun updateDescription(description: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(description = description, serverError = null)
    }

    fun updateTemplate(template: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(template = template, serverError = null)
    }

    fun updateAccentColor(color: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(accentColor = color, serverError = null)
    }

    fun setBannerImage(bytes: ByteArray, fileName: String, mimeType: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(
            newBannerBytes = bytes,
            newBannerFileName = fileName,
            newBannerMimeType = mimeType,
            serverError = null
        )
    }

    fun setAvatarImage(bytes: ByteArray, fileName: String, mimeType: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(
            newAvatarBytes = bytes,
            newAvatarFileName = fileName,
            newAvatarMimeType = mimeType,
            serverError = null
        )
    }

    /**
     * Puts image picker problems in the serverError slot; the next field edit or image pick clears
     * it.
     */
    fun setImageError(message: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(serverError = message)
    }

    fun submit() {
        val current = _state.value as? UiState.Form ?: return
        // Ignores a second tap while a request is in flight.
        if (current.isSubmitting) return

        val trimmedName = current.name.trim()
        // Checks the trimmed length: "  ab  " trims to "ab" (2) and is rejected, and 51 characters
        // are rejected too.
        if (trimmedName.length < 3 || trimmedName.length > 50) {
            _state.value = current.copy(nameError = "Le nom doit contenir entre 3 et 50 caractères.")
            return
        }
        if (!nameRegex.matches(trimmedName)) {
            _state.value = current.copy(nameError = "Le nom ne peut contenir que des lettres, chiffres, espaces, tirets et underscores.")
            return
        }

        // Set before launching, so the guard above already sees it; the coroutine uses the
        // `current` snapshot, so edits made during the request are not sent.
        _state.value = current.copy(isSubmitting = true, nameError = null, serverError = null)

        viewModelScope.launch {
            if (current.isCreateMode) {
                submitCreate(trimmedName, current)
            } else {
                submitUpdate(trimmedName, current)
            }
        }
    }

    /**
     * Sends only the name, a description (null when blank) and the template, so accent colour and
     * picked images are not part of a create request.
     */
    private suspend fun submitCreate(trimmedName: String, current: UiState.Form) {
        val request = VendorShopCreateRequest(
            name = trimmedName,
            description = current.description.ifBlank { null },
            template = current.template
        )

        api.createShop(request)
            .onSuccess {
                _state.value = UiState.Success
            }
            .onFailure { e ->
                val updated = _state.value as? UiState.Form ?: return
                // Reads the live state instead of the snapshot, so edits made during the request
                // are kept; if the state is no longer a Form, nothing changes.
                _state.value = updated.copy(
                    isSubmitting = false,
                    serverError = e.message ?: "Erreur lors de la création."
                )
            }
    }

    /**
     * Passes the snapshot's new image fields, which are null for any image the user did not pick.
     */
    private suspend fun submitUpdate(trimmedName: String, current: UiState.Form) {
        api.updateShop(
            trimmedName,
            current.description.ifBlank { null },
            current.template,
            current.accentColor,
            current.newBannerBytes,
            current.newBannerFileName,
            current.newBannerMimeType,
            current.newAvatarBytes,
            current.newAvatarFileName,
            current.newAvatarMimeType
        )
            .onSuccess { response ->
                // Verify that upload results match uploaded files
                val hasAvatarUpload = current.newAvatarBytes != null
                // Only images picked in this submission are checked; existing URLs are not
                // compared.
                val hasBannerUpload = current.newBannerBytes != null
                val updatedShop = response.shop

                // A successful call whose returned shop has no avatar URL is still treated as a
                // failed upload. The avatar is checked first, so if both uploads are missing only
                // the avatar message appears.
                if (hasAvatarUpload && updatedShop?.avatarImage == null) {
                    val updated = _state.value as? UiState.Form ?: return
                    _state.value = updated.copy(
                        isSubmitting = false,
                        serverError = "L'upload de l'avatar a échoué. Veuillez réessayer."
                    )
                    return
                }
                if (hasBannerUpload && updatedShop?.bannerImage == null) {
                    val updated = _state.value as? UiState.Form ?: return
                    _state.value = updated.copy(
                        isSubmitting = false,
                        serverError = "L'upload de la bannière a échoué. Veuillez réessayer."
                    )
                    return
                }

                // Reached only when every picked image came back with a URL.
                _state.value = UiState.Success
            }
            .onFailure { e ->
                val updated = _state.value as? UiState.Form ?: return
                // Clears isSubmitting so the user can submit again after a failed request.
                _state.value = updated.copy(
                    isSubmitting = false,
                    serverError = e.message ?: "Erreur lors de la mise à jour."
                )
            }
    }
}
