/*
 * Runs a six-digit PIN setup with an optional duress code, building each code one digit at a time
 * in currentEntry and moving the step in state forward once six digits are in. When the sixth
 * digit arrives, onPinComplete compares the entry with the value already held in the Active state.
 * It then either advances, or raises isError with a message and empties the buffer. goBack and
 * skipDuressCode move between steps. confirmSetup sends the PIN, the duress code if one was set,
 * and the stored credentials to PinManager, so one of the two credential setters must be called
 * first; whichever ran last chooses the mode.
 */
package com.m404.app.ui.pin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.security.PinManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel du setup du code PIN.
 *
 * Machine d'états :
 * INTRO → PIN_ENTRY → PIN_CONFIRM → DURESS_ENTRY → DURESS_CONFIRM → SUMMARY → confirmSetup() → Success
 *
 * Mode client : appelle pinManager.setupPin()
 * Mode livreur : appelle pinManager.setupPinLivreur() avec le shopSlug en plus
 */
class PinSetupViewModel : ViewModel() {

    // ── UI States ──────────────────────────────────────────────────────────

    enum class Step {
        INTRO,
        PIN_ENTRY,
        PIN_CONFIRM,
        DURESS_ENTRY,
        DURESS_CONFIRM,
        SUMMARY,
    }

    /**
     * Only Active takes input: every handler returns early on Success or Error, so after a failed
     * confirmSetup the flow accepts nothing until reset() puts back a fresh Active.
     */
    sealed class UiState {
        data class Active(
            val step: Step = Step.INTRO,
            val pin: String = "",
            val pinConfirm: String = "",
            val duressCode: String = "",
            val duressCodeConfirm: String = "",
            val error: String? = null,
            val isSubmitting: Boolean = false,
        ) : UiState()
        data object Success : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Starts at INTRO with every code empty.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Active())
    val state: StateFlow<UiState> = _state

    // ── isError : saisie refusée ───────────────────────────────────────────
    private val _isError = MutableStateFlow(false)
    /**
     * Set only when a code does not match or is refused; any digit, backspace or goBack clears it
     * again.
     */
    val isError: StateFlow<Boolean> = _isError

    // ── Dépendances ────────────────────────────────────────────────────────

    private val pinManager: PinManager = MarketplaceApp.instance.pinManager

    // ── Credentials ────────────────────────────────────────────────────────

    /** Mode client : identifiants du compte */
    private var username: String = ""
    private var password: String = ""

    /** Mode livreur : shopSlug supplémentaire */
    private var shopSlug: String = ""
    /**
     * Chooses which PinManager call confirmSetup makes.
     */
    private var isLivreurMode: Boolean = false

    /**
     * Enregistre les identifiants du mode client.
     */
    fun setCredentials(username: String, password: String) {
        this.username = username
        this.password = password
        this.isLivreurMode = false
    }

    /**
     * setCredentials leaves shopSlug as it was, but in client mode it is never sent.
     */
    fun setLivreurCredentials(shopSlug: String, username: String, password: String) {
        this.shopSlug = shopSlug
        this.username = username
        this.password = password
        this.isLivreurMode = true
    }

    // ── Saisie PIN ─────────────────────────────────────────────────────────

    private val _currentEntry = MutableStateFlow("")
    val currentEntry: StateFlow<String> = _currentEntry

    fun onDigitEntered(digit: String) {
        val current = (_state.value as? UiState.Active) ?: return
        if (current.isSubmitting) return
        // Caps the buffer at six digits; the digit string itself is appended without checks.
        if (_currentEntry.value.length >= 6) return

        _isError.value = false
        _currentEntry.value = _currentEntry.value + digit

        // For example, the sixth digit of "123456" at PIN_ENTRY stores pin = "123456", moves to
        // PIN_CONFIRM and empties the buffer.
        if (_currentEntry.value.length == 6) {
            onPinComplete()
        }
    }

    fun onBackspace() {
        val current = (_state.value as? UiState.Active) ?: return
        if (current.isSubmitting) return
        if (_currentEntry.value.isEmpty()) return
        _isError.value = false
        _currentEntry.value = _currentEntry.value.dropLast(1)
    }

    // ── Navigation ──────────────────────────────────────────────────────────

    fun startSetup() {
        // Replaces the whole state, so codes from any earlier attempt are dropped.
        _state.value = UiState.Active(step = Step.PIN_ENTRY)
        _currentEntry.value = ""
    }

    fun goBack() {
        val current = (_state.value as? UiState.Active) ?: return
        when (current.step) {
            Step.PIN_ENTRY -> {
                _state.value = current.copy(step = Step.INTRO, pin = "")
            }
            Step.PIN_CONFIRM -> {
                _state.value = current.copy(step = Step.PIN_ENTRY, pinConfirm = "")
                _currentEntry.value = ""
            }
            Step.DURESS_ENTRY -> {
                _state.value = current.copy(step = Step.PIN_CONFIRM, duressCode = "")
                // The buffer is refilled with the full six-digit PIN, so new digits are refused
                // until a backspace shortens it; typing the last digit again runs the confirmation
                // check once more.
                _currentEntry.value = current.pin
            }
            Step.DURESS_CONFIRM -> {
                _state.value = current.copy(step = Step.DURESS_ENTRY, duressCodeConfirm = "")
                _currentEntry.value = ""
            }
            Step.SUMMARY -> {
                // The duress codes are kept, so confirming again must match the stored duressCode;
                // a skipped duress code leads back to its entry step.
                _state.value = current.copy(
                    step = if (current.duressCode.isEmpty()) Step.DURESS_ENTRY else Step.DURESS_CONFIRM
                )
                _currentEntry.value = ""
            }
            Step.INTRO -> Unit
        }
        _isError.value = false
    }

    // ── Logique de progression ─────────────────────────────────────────────

    private fun onPinComplete() {
        val current = (_state.value as? UiState.Active) ?: return
        val entered = _currentEntry.value

        when (current.step) {
            Step.PIN_ENTRY -> {
                // Premier PIN saisi → confirmer
                _state.value = current.copy(step = Step.PIN_CONFIRM, pin = entered, error = null)
                _currentEntry.value = ""
            }
            Step.PIN_CONFIRM -> {
                // A mismatch such as "123455" against "123456" keeps the step and the stored pin,
                // so only the confirmation must be typed again.
                if (entered == current.pin) {
                    _state.value = current.copy(step = Step.DURESS_ENTRY, pinConfirm = entered, error = null)
                    _currentEntry.value = ""
                } else {
                    _isError.value = true
                    _state.value = current.copy(error = "Les codes PIN ne correspondent pas")
                    _currentEntry.value = ""
                }
            }
            Step.DURESS_ENTRY -> {
                // Le code de contrainte ne doit pas être égal au PIN
                if (entered == current.pin) {
                    _isError.value = true
                    _state.value = current.copy(error = "Le code de contrainte doit être différent du PIN")
                    _currentEntry.value = ""
                } else {
                    _state.value = current.copy(step = Step.DURESS_CONFIRM, duressCode = entered, error = null)
                    _currentEntry.value = ""
                }
            }
            Step.DURESS_CONFIRM -> {
                if (entered == current.duressCode) {
                    _state.value = current.copy(step = Step.SUMMARY, duressCodeConfirm = entered, error = null)
                    _currentEntry.value = ""
                } else {
                    _isError.value = true
                    _state.value = current.copy(error = "Les codes de contrainte ne correspondent pas")
                    _currentEntry.value = ""
                }
            }
            // Here a full buffer is left as it is, so further digits are refused until goBack or
            // startSetup clears it.
            Step.INTRO, Step.SUMMARY -> Unit
        }
    }

    /**
     * Works only from DURESS_ENTRY. Both duress fields are emptied, so confirmSetup sends null as
     * the duress code.
     */
    fun skipDuressCode() {
        val current = (_state.value as? UiState.Active) ?: return
        if (current.step == Step.DURESS_ENTRY) {
            _state.value = current.copy(step = Step.SUMMARY, duressCode = "", duressCodeConfirm = "", error = null)
            _currentEntry.value = ""
        }
    }

    // ── Confirmation finale ────────────────────────────────────────────────

    fun confirmSetup() {
        val current = (_state.value as? UiState.Active) ?: return
        if (current.step != Step.SUMMARY) return
        // Together with the flag set at the start of the coroutine, this blocks a second
        // submission while the first is running.
        if (current.isSubmitting) return

        viewModelScope.launch {
            // viewModelScope starts on the main dispatcher, so the flag is in place before any
            // later tap can reach this function.
            _state.value = current.copy(isSubmitting = true)

            val success = withContext(Dispatchers.Default) {
                // An empty duress code, left by skipDuressCode, is sent as null, not as an empty
                // string.
                val duressCode = current.duressCode.takeIf { it.isNotEmpty() }
                if (isLivreurMode) {
                    pinManager.setupPinLivreur(
                        pin = current.pin,
                        duressCode = duressCode,
                        shopSlug = shopSlug,
                        username = username,
                        password = password,
                    )
                } else {
                    pinManager.setupPin(
                        pin = current.pin,
                        duressCode = duressCode,
                        username = username,
                        password = password,
                    )
                }
            }

            // On success or failure the Active state is replaced, which also drops isSubmitting.
            if (success) {
                _state.value = UiState.Success
            } else {
                _state.value = UiState.Error("Impossible de configurer le code PIN")
            }
        }
    }

    /**
     * Goes back to INTRO with empty codes. The stored credentials and the mode are kept.
     */
    fun reset() {
        _state.value = UiState.Active()
        _currentEntry.value = ""
        _isError.value = false
    }

    /**
     * Blanks the credential fields when the ViewModel is destroyed.
     */
    override fun onCleared() {
        username = ""
        password = ""
        shopSlug = ""
        super.onCleared()
    }
}
