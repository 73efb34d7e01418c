/*
 * Keeps a six-digit PIN and an optional six-digit duress code as salted derived-key hashes in
 * SecureStorage, and stores the login credentials (plus a shop slug for livreur accounts)
 * encrypted under separate keys derived from each code with their own salts. The setup methods
 * write both sets of entries, and validatePin checks a typed code first against the PIN hash, then
 * against the duress hash, counting failures toward a wipe signal. The decrypt methods recover
 * credentials from whichever code matches, while changePin and changeDuressCode re-derive and
 * re-encrypt under fresh salts. activateDuress decrypts the duress credentials, promotes the
 * duress hash to be the PIN hash, removes the other entries and clears app-wide caches, cookies
 * and sessions. All state lives in SecureStorage under the companion keys, so the object holds
 * nothing between calls.
 */
package com.m404.app.security

import android.content.Context
import android.webkit.CookieManager
import coil.Coil
import com.m404.app.MarketplaceApp
import com.m404.app.crypto.NaClCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Manages PIN lifecycle: setup, validation, change, and duress mode.
 *
 * The PIN hash and the keys protecting the stored credentials are derived from the PIN
 * with separate salts.
 *
 * Security invariants:
 * - PIN never stored in plaintext
 * - Credentials encrypted with keys derived from the PIN (not the PIN itself)
 * - Duress hash uses a separately salted derived key
 * - Derived key material wiped after use
 */
class PinManager(private val secureStorage: SecureStorage) {

    /**
     * Outcome of validatePin: Success for the PIN, DuressTriggered for the duress code, Failed
     * with the attempts left, or WipeRequired once the stored failure count reaches
     * MAX_FAILED_ATTEMPTS.
     */
    sealed class ValidationResult {
        data object Success : ValidationResult()
        /**
         * remainingAttempts is MAX_FAILED_ATTEMPTS minus the new count, so it runs 4, 3, 2, 1.
         * When no PIN hash is stored, validatePin returns the full 5 without counting.
         */
        data class Failed(val remainingAttempts: Int) : ValidationResult()
        data object WipeRequired : ValidationResult()
        data object DuressTriggered : ValidationResult()
    }

    /**
     * Read from the stored account-type string; it decides whether changePin, changeDuressCode and
     * activateDuress also handle the encrypted shop slug.
     */
    enum class AccountType { USER, LIVREUR }

    /**
     * Returned by activateDuress so the caller can log in again with the duress account; the
     * livreur variant also carries the shop slug.
     */
    sealed class AutoLoginCredentials {
        data class UserCredentials(val username: String, val password: String) : AutoLoginCredentials()
        data class LivreurCredentials(val shopSlug: String, val username: String, val password: String) : AutoLoginCredentials()
    }

    fun getAccountType(): AccountType {
        // Only the exact value "livreur" gives LIVREUR. A missing entry, such as after
        // activateDuress or disablePin remove it, reads as USER.
        return if (secureStorage.get(KEY_ACCOUNT_TYPE) == "livreur") AccountType.LIVREUR else AccountType.USER
    }

    fun isPinEnabled(): Boolean {
        // Set to "true" only by the two setup methods and removed by disablePin; activateDuress
        // leaves it in place.
        return secureStorage.get(KEY_PIN_ENABLED) == "true"
    }

    fun hasNeverAskFlag(): Boolean {
        return secureStorage.get(KEY_NEVER_ASK) == "true"
    }

    /**
     * Clearing removes the entry instead of writing "false"; the getter reads false either way.
     * Both setup methods also remove this flag.
     */
    fun setNeverAsk(value: Boolean) {
        if (value) {
            secureStorage.put(KEY_NEVER_ASK, "true")
        } else {
            secureStorage.remove(KEY_NEVER_ASK)
        }
    }

    fun hasSkippedSetup(): Boolean {
        return secureStorage.get(KEY_SETUP_SKIPPED) == "true"
    }

    /**
     * Same storage pattern as setNeverAsk. Both setup methods remove this flag once a PIN is
     * stored.
     */
    fun setSkippedSetup(value: Boolean) {
        if (value) {
            secureStorage.put(KEY_SETUP_SKIPPED, "true")
        } else {
            secureStorage.remove(KEY_SETUP_SKIPPED)
        }
    }

    fun isDuressActivated(): Boolean {
        // Both this flag and the mode flag below are set by activateDuress. changeDuressCode and
        // the setup methods clear only this one.
        return secureStorage.get(KEY_DURESS_ACTIVATED) == "true"
    }

    fun isDuressModeActive(): Boolean {
        return secureStorage.get(KEY_DURESS_MODE_ACTIVE) == "true"
    }

    /**
     * Removes only the two flags. The duress hash that activateDuress copied into the PIN slot
     * stays there, so the former duress code remains the PIN.
     */
    fun exitDuressMode() {
        secureStorage.remove(KEY_DURESS_MODE_ACTIVE)
        secureStorage.remove(KEY_DURESS_ACTIVATED)
    }

    fun hasDuressCode(): Boolean {
        // Only the presence of the hash entry counts; the encrypted duress credentials are not
        // checked.
        return secureStorage.contains(KEY_DURESS_HASH)
    }

    fun getFailedAttempts(): Int {
        // A missing or non-numeric count reads as 0.
        return secureStorage.get(KEY_FAILED_ATTEMPTS)?.toIntOrNull() ?: 0
    }

    /**
     * Both codes must be exactly six characters, each passing Char.isDigit, which accepts any
     * Unicode decimal digit. A duress code equal to the PIN is refused because validatePin tries
     * the PIN hash first, so DuressTriggered could never be reached. Four independent salts are
     * used: PIN hash, PIN credential key, duress hash and duress credential key.
     */
    fun setupPin(pin: String, duressCode: String?, username: String, password: String): Boolean {
        if (pin.length != 6 || pin.any { !it.isDigit() }) return false
        if (duressCode != null && (duressCode.length != 6 || duressCode.any { !it.isDigit() })) return false
        if (duressCode == pin) return false
        // The two salts are kept separate so the stored PIN hash is never the same bytes as the
        // key that encrypts the credentials.
        val pinSalt = NaClCrypto.generateSalt()
        val credentialSalt = NaClCrypto.generateSalt()
        // A failed derivation returns false before anything is written. After this point the hash
        // and salt are already stored even if a later step fails.
        val pinHash = NaClCrypto.deriveKey(pin, pinSalt) ?: return false
        secureStorage.put(KEY_PIN_HASH, NaClCrypto.toBase64(pinHash))
        secureStorage.put(KEY_PIN_SALT, NaClCrypto.toBase64(pinSalt))
        // If either duress derivation returns null, that part is skipped and setup still succeeds
        // without a duress hash or without duress credentials.
        if (duressCode != null) {
            val duressCredSalt = NaClCrypto.generateSalt()
            val duressHash = NaClCrypto.deriveKey(duressCode, duressCredSalt)
            if (duressHash != null) {
                secureStorage.put(KEY_DURESS_HASH, NaClCrypto.toBase64(duressHash))
                secureStorage.put(KEY_DURESS_SALT, NaClCrypto.toBase64(duressCredSalt))
                NaClCrypto.wipe(duressHash)
            }
            // This is a second salt for the same duress code. With a single salt the encryption
            // key would equal the stored duress hash, and anyone reading storage could open the
            // duress credentials.
            val duressCredSaltForEnc = NaClCrypto.generateSalt()
            val duressEncKey = NaClCrypto.deriveKey(duressCode, duressCredSaltForEnc)
            if (duressEncKey != null) {
                // Each encryptSecretBox call returns a ciphertext and its nonce. The nonce is
                // stored beside it because decryption needs both. The duress side holds the same
                // username and password as the PIN side.
                val (cUser, nUser) = NaClCrypto.encryptSecretBox(username.toByteArray(Charsets.UTF_8), duressEncKey)
                val (cPass, nPass) = NaClCrypto.encryptSecretBox(password.toByteArray(Charsets.UTF_8), duressEncKey)
                secureStorage.put(KEY_DURESS_USERNAME_ENC, NaClCrypto.toBase64(cUser))
                secureStorage.put(KEY_DURESS_PASSWORD_ENC, NaClCrypto.toBase64(cPass))
                secureStorage.put(KEY_DURESS_CRED_SALT, NaClCrypto.toBase64(duressCredSaltForEnc))
                secureStorage.put(KEY_DURESS_CRED_NONCE_USER, NaClCrypto.toBase64(nUser))
                secureStorage.put(KEY_DURESS_CRED_NONCE_PASS, NaClCrypto.toBase64(nPass))
                NaClCrypto.wipe(duressEncKey)
            }
        }
        // If this derivation fails, only pinHash is wiped before returning false. The entries
        // written above remain in storage, but pin_enabled is not set.
        val encKey = NaClCrypto.deriveKey(pin, credentialSalt) ?: run { NaClCrypto.wipe(pinHash); return false }
        val (cUser, nUser) = NaClCrypto.encryptSecretBox(username.toByteArray(Charsets.UTF_8), encKey)
        val (cPass, nPass) = NaClCrypto.encryptSecretBox(password.toByteArray(Charsets.UTF_8), encKey)
        secureStorage.put(KEY_USERNAME_ENC, NaClCrypto.toBase64(cUser))
        secureStorage.put(KEY_PASSWORD_ENC, NaClCrypto.toBase64(cPass))
        secureStorage.put(KEY_CREDENTIAL_SALT, NaClCrypto.toBase64(credentialSalt))
        secureStorage.put(KEY_CREDENTIAL_NONCE_USER, NaClCrypto.toBase64(nUser))
        secureStorage.put(KEY_CREDENTIAL_NONCE_PASS, NaClCrypto.toBase64(nPass))
        // Account type and the enabled flag are written only after all credential blobs are
        // stored, so a complete run never marks the PIN enabled without credentials. Resetting
        // also clears any leftover duress-activated flag and the skip and never-ask flags.
        secureStorage.put(KEY_ACCOUNT_TYPE, "user")
        secureStorage.put(KEY_PIN_ENABLED, "true")
        secureStorage.remove(KEY_DURESS_ACTIVATED)
        resetFailedAttempts()
        secureStorage.remove(KEY_SETUP_SKIPPED)
        secureStorage.remove(KEY_NEVER_ASK)
        // The derived key material is wiped once it is no longer needed; the Base64 copies in
        // storage are all that remain.
        NaClCrypto.wipe(pinHash)
        NaClCrypto.wipe(encKey)
        return true
    }

    /**
     * Same rules and order as setupPin, with the shop slug as a third blob under each key, each
     * with its own nonce, and the account type stored as "livreur".
     */
    fun setupPinLivreur(pin: String, duressCode: String?, shopSlug: String, username: String, password: String): Boolean {
        if (pin.length != 6 || pin.any { !it.isDigit() }) return false
        if (duressCode != null && (duressCode.length != 6 || duressCode.any { !it.isDigit() })) return false
        if (duressCode == pin) return false
        val pinSalt = NaClCrypto.generateSalt()
        val credentialSalt = NaClCrypto.generateSalt()
        val pinHash = NaClCrypto.deriveKey(pin, pinSalt) ?: return false
        secureStorage.put(KEY_PIN_HASH, NaClCrypto.toBase64(pinHash))
        secureStorage.put(KEY_PIN_SALT, NaClCrypto.toBase64(pinSalt))
        if (duressCode != null) {
            val duressCredSalt = NaClCrypto.generateSalt()
            val duressHash = NaClCrypto.deriveKey(duressCode, duressCredSalt)
            if (duressHash != null) {
                secureStorage.put(KEY_DURESS_HASH, NaClCrypto.toBase64(duressHash))
                secureStorage.put(KEY_DURESS_SALT, NaClCrypto.toBase64(duressCredSalt))
                NaClCrypto.wipe(duressHash)
            }
            val duressCredSaltForEnc = NaClCrypto.generateSalt()
            val duressEncKey = NaClCrypto.deriveKey(duressCode, duressCredSaltForEnc)
            if (duressEncKey != null) {
                val (cUser, nUser) = NaClCrypto.encryptSecretBox(username.toByteArray(Charsets.UTF_8), duressEncKey)
                val (cPass, nPass) = NaClCrypto.encryptSecretBox(password.toByteArray(Charsets.UTF_8), duressEncKey)
                // The slug is encrypted under the same duress key but with its own nonce, so it
                // lines up with decryptDuressLivreurCredentials.
                val (cSlug, nSlug) = NaClCrypto.encryptSecretBox(shopSlug.toByteArray(Charsets.UTF_8), duressEncKey)
                secureStorage.put(KEY_DURESS_USERNAME_ENC, NaClCrypto.toBase64(cUser))
                secureStorage.put(KEY_DURESS_PASSWORD_ENC, NaClCrypto.toBase64(cPass))
                secureStorage.put(KEY_DURESS_CRED_SALT, NaClCrypto.toBase64(duressCredSaltForEnc))
                secureStorage.put(KEY_DURESS_CRED_NONCE_USER, NaClCrypto.toBase64(nUser))
                secureStorage.put(KEY_DURESS_CRED_NONCE_PASS, NaClCrypto.toBase64(nPass))
                secureStorage.put(KEY_DURESS_SHOP_SLUG_ENC, NaClCrypto.toBase64(cSlug))
                secureStorage.put(KEY_DURESS_CRED_NONCE_SLUG, NaClCrypto.toBase64(nSlug))
                NaClCrypto.wipe(duressEncKey)
            }
        }
        val encKey = NaClCrypto.deriveKey(pin, credentialSalt) ?: run { NaClCrypto.wipe(pinHash); return false }
        val (cUser, nUser) = NaClCrypto.encryptSecretBox(username.toByteArray(Charsets.UTF_8), encKey)
        val (cPass, nPass) = NaClCrypto.encryptSecretBox(password.toByteArray(Charsets.UTF_8), encKey)
        // The slug shares encKey and the credential salt with username and password;
        // decryptShopSlug later relies on that shared salt.
        val (cSlug, nSlug) = NaClCrypto.encryptSecretBox(shopSlug.toByteArray(Charsets.UTF_8), encKey)
        secureStorage.put(KEY_USERNAME_ENC, NaClCrypto.toBase64(cUser))
        secureStorage.put(KEY_PASSWORD_ENC, NaClCrypto.toBase64(cPass))
        secureStorage.put(KEY_CREDENTIAL_SALT, NaClCrypto.toBase64(credentialSalt))
        secureStorage.put(KEY_CREDENTIAL_NONCE_USER, NaClCrypto.toBase64(nUser))
        secureStorage.put(KEY_CREDENTIAL_NONCE_PASS, NaClCrypto.toBase64(nPass))
        secureStorage.put(KEY_SHOP_SLUG_ENC, NaClCrypto.toBase64(cSlug))
        secureStorage.put(KEY_CREDENTIAL_NONCE_SLUG, NaClCrypto.toBase64(nSlug))
        secureStorage.put(KEY_ACCOUNT_TYPE, "livreur")
        secureStorage.put(KEY_PIN_ENABLED, "true")
        secureStorage.remove(KEY_DURESS_ACTIVATED)
        resetFailedAttempts()
        secureStorage.remove(KEY_SETUP_SKIPPED)
        secureStorage.remove(KEY_NEVER_ASK)
        NaClCrypto.wipe(pinHash)
        NaClCrypto.wipe(encKey)
        return true
    }

    /**
     * Returns (shopSlug, username, password), an order different from the setup parameters. Any
     * missing entry, failed derivation or failed decryption gives null. A wrong PIN derives a
     * different key, so decryptSecretBox fails and the result is null.
     */
    fun decryptLivreurCredentials(pin: String): Triple<String, String, String>? {
        val cUser = secureStorage.get(KEY_USERNAME_ENC) ?: return null
        val cPass = secureStorage.get(KEY_PASSWORD_ENC) ?: return null
        val cSlug = secureStorage.get(KEY_SHOP_SLUG_ENC) ?: return null
        val salt = secureStorage.get(KEY_CREDENTIAL_SALT) ?: return null
        val nUser = secureStorage.get(KEY_CREDENTIAL_NONCE_USER) ?: return null
        val nPass = secureStorage.get(KEY_CREDENTIAL_NONCE_PASS) ?: return null
        val nSlug = secureStorage.get(KEY_CREDENTIAL_NONCE_SLUG) ?: return null
        val encKey = NaClCrypto.deriveKey(pin, NaClCrypto.fromBase64(salt)) ?: return null
        val username = NaClCrypto.decryptSecretBox(NaClCrypto.fromBase64(cUser), NaClCrypto.fromBase64(nUser), encKey)
        val password = NaClCrypto.decryptSecretBox(NaClCrypto.fromBase64(cPass), NaClCrypto.fromBase64(nPass), encKey)
        val shopSlug = NaClCrypto.decryptSecretBox(NaClCrypto.fromBase64(cSlug), NaClCrypto.fromBase64(nSlug), encKey)
        // The key is wiped before the null check so both paths clear it. Wiping the plaintext byte
        // arrays leaves the returned Strings unaffected.
        NaClCrypto.wipe(encKey)
        if (username == null || password == null || shopSlug == null) return null
        val result = Triple(String(shopSlug, Charsets.UTF_8), String(username, Charsets.UTF_8), String(password, Charsets.UTF_8))
        NaClCrypto.wipe(username)
        NaClCrypto.wipe(password)
        NaClCrypto.wipe(shopSlug)
        return result
    }

    /**
     * Mirrors decryptLivreurCredentials using the duress entries and duress credential salt. The
     * triple has the same slug-first order, which changeDuressCode and activateDuress rely on.
     */
    fun decryptDuressLivreurCredentials(duressCode: String): Triple<String, String, String>? {
        val cUser = secureStorage.get(KEY_DURESS_USERNAME_ENC) ?: return null
        val cPass = secureStorage.get(KEY_DURESS_PASSWORD_ENC) ?: return null
        val cSlug = secureStorage.get(KEY_DURESS_SHOP_SLUG_ENC) ?: return null
        val salt = secureStorage.get(KEY_DURESS_CRED_SALT) ?: return null
        val nUser = secureStorage.get(KEY_DURESS_CRED_NONCE_USER) ?: return null
        val nPass = secureStorage.get(KEY_DURESS_CRED_NONCE_PASS) ?: return null
        val nSlug = secureStorage.get(KEY_DURESS_CRED_NONCE_SLUG) ?: return null
        val encKey = NaClCrypto.deriveKey(duressCode, NaClCrypto.fromBase64(salt)) ?: return null
        val username = NaClCrypto.decryptSecretBox(NaClCrypto.fromBase64(cUser), NaClCrypto.fromBase64(nUser), encKey)
        val password = NaClCrypto.decryptSecretBox(NaClCrypto.fromBase64(cPass), NaClCrypto.fromBase64(nPass), encKey)
        val shopSlug = NaClCrypto.decryptSecretBox(NaClCrypto.fromBase64(cSlug), NaClCrypto.fromBase64(nSlug), encKey)
        NaClCrypto.wipe(encKey)
        if (username == null || password == null || shopSlug == null) return null
        val result = Triple(String(shopSlug, Charsets.UTF_8), String(username, Charsets.UTF_8), String(password, Charsets.UTF_8))
        NaClCrypto.wipe(username)
        NaClCrypto.wipe(password)
        NaClCrypto.wipe(shopSlug)
        return result
    }

    fun changePin(currentPin: String, newPin: String): Boolean {
        // The current PIN is not checked here; decryptCredentials below serves as that check, and
        // a wrong PIN does not raise the failed-attempt count.
        if (newPin.length != 6 || newPin.any { !it.isDigit() }) return false
        // The new PIN must differ from the duress code, because validatePin checks the PIN hash
        // first.
        val duressHashB64 = secureStorage.get(KEY_DURESS_HASH)
        val duressSaltB64 = secureStorage.get(KEY_DURESS_SALT)
        if (duressHashB64 != null && duressSaltB64 != null) {
            // The candidate PIN is hashed with the duress salt and compared to the duress hash. If
            // derivation returns null, the comparison is skipped.
            val dKey = NaClCrypto.deriveKey(newPin, NaClCrypto.fromBase64(duressSaltB64))
            if (dKey != null) {
                val matchesDuress = constantTimeEquals(dKey, NaClCrypto.fromBase64(duressHashB64))
                NaClCrypto.wipe(dKey)
                if (matchesDuress) return false
            }
        }
        // A wrong current PIN makes decryption fail and the method returns false before anything
        // is changed. Duress entries are keyed to the duress code, so they are left untouched.
        val creds = decryptCredentials(currentPin) ?: return false
        // The slug is read only for livreur accounts; for user accounts the slug entries are not
        // touched.
        val shopSlug = if (getAccountType() == AccountType.LIVREUR) decryptShopSlug(currentPin) else null
        // Fresh salts mean the new hash and credential key share nothing with the old ones, even
        // if the new PIN equals the current one.
        val pinSalt = NaClCrypto.generateSalt()
        val credentialSalt = NaClCrypto.generateSalt()
        val pinHash = NaClCrypto.deriveKey(newPin, pinSalt) ?: return false
        val encKey = NaClCrypto.deriveKey(newPin, credentialSalt) ?: run { NaClCrypto.wipe(pinHash); return false }
        val (cUser, nUser) = NaClCrypto.encryptSecretBox(creds.first.toByteArray(Charsets.UTF_8), encKey)
        val (cPass, nPass) = NaClCrypto.encryptSecretBox(creds.second.toByteArray(Charsets.UTF_8), encKey)
        // Storage writes start only after both derivations succeed, so a derivation failure leaves
        // every old entry intact.
        secureStorage.put(KEY_PIN_HASH, NaClCrypto.toBase64(pinHash))
        secureStorage.put(KEY_PIN_SALT, NaClCrypto.toBase64(pinSalt))
        secureStorage.put(KEY_USERNAME_ENC, NaClCrypto.toBase64(cUser))
        secureStorage.put(KEY_PASSWORD_ENC, NaClCrypto.toBase64(cPass))
        secureStorage.put(KEY_CREDENTIAL_SALT, NaClCrypto.toBase64(credentialSalt))
        secureStorage.put(KEY_CREDENTIAL_NONCE_USER, NaClCrypto.toBase64(nUser))
        secureStorage.put(KEY_CREDENTIAL_NONCE_PASS, NaClCrypto.toBase64(nPass))
        if (shopSlug != null) {
            val (cSlug, nSlug) = NaClCrypto.encryptSecretBox(shopSlug.toByteArray(Charsets.UTF_8), encKey)
            secureStorage.put(KEY_SHOP_SLUG_ENC, NaClCrypto.toBase64(cSlug))
            secureStorage.put(KEY_CREDENTIAL_NONCE_SLUG, NaClCrypto.toBase64(nSlug))
        }
        // A successful change clears earlier failures.
        resetFailedAttempts()
        NaClCrypto.wipe(pinHash)
        NaClCrypto.wipe(encKey)
        return true
    }

    /**
     * Change or reset the duress code.
     * - oldDuressCode: the current duress code (null if none was set up)
     * - newDuressCode: the new duress code to set (null to remove duress)
     * Returns true on success.
     */
    fun changeDuressCode(currentPin: String, oldDuressCode: String?, newDuressCode: String?): Boolean {
        // The current PIN check does not count failed attempts and does not consult the duress
        // hash.
        if (!validatePinOnly(currentPin)) return false

        // A null new code removes all nine duress entries. The duress-activated and duress-mode
        // flags are left as they are.
        if (newDuressCode == null) {
            // Remove duress code
            secureStorage.remove(KEY_DURESS_HASH)
            secureStorage.remove(KEY_DURESS_SALT)
            secureStorage.remove(KEY_DURESS_USERNAME_ENC)
            secureStorage.remove(KEY_DURESS_PASSWORD_ENC)
            secureStorage.remove(KEY_DURESS_CRED_SALT)
            secureStorage.remove(KEY_DURESS_CRED_NONCE_USER)
            secureStorage.remove(KEY_DURESS_CRED_NONCE_PASS)
            secureStorage.remove(KEY_DURESS_SHOP_SLUG_ENC)
            secureStorage.remove(KEY_DURESS_CRED_NONCE_SLUG)
            return true
        }

        // The same six-digit rule as setup applies. The new code may not equal the PIN, or
        // validatePin would always match the PIN first.
        if (newDuressCode.length != 6 || newDuressCode.any { !it.isDigit() }) return false
        if (newDuressCode == currentPin) return false

        // Decrypt credentials with the old duress code if given, otherwise with the PIN
        val creds = (if (oldDuressCode != null) decryptDuressCredentials(oldDuressCode) else decryptCredentials(currentPin))
            ?: return false
        val shopSlug = if (getAccountType() == AccountType.LIVREUR) {
            // If user had a previous duress code, decrypt old duress shop slug
            // to re-encrypt with new duress code
            if (oldDuressCode != null) {
                // first is the shop slug, because the livreur decrypt methods return slug,
                // username and password in that order.
                decryptDuressLivreurCredentials(oldDuressCode)?.let { it.first }
                // old duress entry is overwritten below
            } else decryptShopSlug(currentPin)
        } else null

        // Re-encrypt for new duress code
        val duressSalt = NaClCrypto.generateSalt()
        // The new hash is written before the encryption key is derived, using its own salt, just
        // as in setup.
        val duressHash = NaClCrypto.deriveKey(newDuressCode, duressSalt) ?: return false
        secureStorage.put(KEY_DURESS_HASH, NaClCrypto.toBase64(duressHash))
        secureStorage.put(KEY_DURESS_SALT, NaClCrypto.toBase64(duressSalt))
        NaClCrypto.wipe(duressHash)

        // A separate salt keeps the encryption key different from the stored duress hash.
        val credSalt = NaClCrypto.generateSalt()
        val duressEncKey = NaClCrypto.deriveKey(newDuressCode, credSalt) ?: return false
        val (cUser, nUser) = NaClCrypto.encryptSecretBox(creds.first.toByteArray(Charsets.UTF_8), duressEncKey)
        val (cPass, nPass) = NaClCrypto.encryptSecretBox(creds.second.toByteArray(Charsets.UTF_8), duressEncKey)
        secureStorage.put(KEY_DURESS_USERNAME_ENC, NaClCrypto.toBase64(cUser))
        secureStorage.put(KEY_DURESS_PASSWORD_ENC, NaClCrypto.toBase64(cPass))
        secureStorage.put(KEY_DURESS_CRED_SALT, NaClCrypto.toBase64(credSalt))
        secureStorage.put(KEY_DURESS_CRED_NONCE_USER, NaClCrypto.toBase64(nUser))
        secureStorage.put(KEY_DURESS_CRED_NONCE_PASS, NaClCrypto.toBase64(nPass))

        // The slug is re-encrypted only when one was recovered. A user account, or a failed slug
        // decrypt, leaves the old slug entries in place.
        if (shopSlug != null) {
            val (cSlug, nSlug) = NaClCrypto.encryptSecretBox(shopSlug.toByteArray(Charsets.UTF_8), duressEncKey)
            secureStorage.put(KEY_DURESS_SHOP_SLUG_ENC, NaClCrypto.toBase64(cSlug))
            secureStorage.put(KEY_DURESS_CRED_NONCE_SLUG, NaClCrypto.toBase64(nSlug))
        }
        NaClCrypto.wipe(duressEncKey)
        // Only the activated flag is cleared; the duress-mode flag is not touched.
        secureStorage.remove(KEY_DURESS_ACTIVATED)
        return true
    }

    /**
     * Uses the credential salt shared with username and password, so the key matches the one from
     * setup or changePin. Returns null if any entry is missing or decryption fails.
     */
    private fun decryptShopSlug(pin: String): String? {
        val cSlug = secureStorage.get(KEY_SHOP_SLUG_ENC) ?: return null
        val salt = secureStorage.get(KEY_CREDENTIAL_SALT) ?: return null
        val nSlug = secureStorage.get(KEY_CREDENTIAL_NONCE_SLUG) ?: return null
        val encKey = NaClCrypto.deriveKey(pin, NaClCrypto.fromBase64(salt)) ?: return null
        val slug = NaClCrypto.decryptSecretBox(NaClCrypto.fromBase64(cSlug), NaClCrypto.fromBase64(nSlug), encKey)
        NaClCrypto.wipe(encKey)
        if (slug == null) return null
        val result = String(slug, Charsets.UTF_8)
        NaClCrypto.wipe(slug)
        return result
    }

    /**
     * Every byte pair is ORed into diff, so the loop always runs the full length whatever position
     * differs first; only a length mismatch returns early. Example: [1,2] and [1,3] give 0 and
     * then 2 xor 3 = 1, so diff is 1 and the result is false.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) {
            diff = diff or (a[i].toInt() xor b[i].toInt())
        }
        return diff == 0
    }

    /**
     * A bare hash comparison with no attempt counting and no duress check; changeDuressCode and
     * disablePin use it to confirm the current PIN.
     */
    private fun validatePinOnly(pin: String): Boolean {
        val storedHash = secureStorage.get(KEY_PIN_HASH) ?: return false
        val storedSalt = secureStorage.get(KEY_PIN_SALT) ?: return false
        val hash = NaClCrypto.fromBase64(storedHash)
        val salt = NaClCrypto.fromBase64(storedSalt)
        val key = NaClCrypto.deriveKey(pin, salt) ?: return false
        val valid = constantTimeEquals(key, hash)
        NaClCrypto.wipe(key)
        return valid
    }

    /**
     * Validate a PIN against the stored PIN hash, then against the duress hash.
     * Returns ValidationResult.
     */
    fun validatePin(pin: String): ValidationResult {
        val storedHash = secureStorage.get(KEY_PIN_HASH)
        val storedSalt = secureStorage.get(KEY_PIN_SALT)

        // With no PIN set up, nothing is counted and the full attempt budget is reported.
        if (storedHash == null || storedSalt == null) return ValidationResult.Failed(MAX_FAILED_ATTEMPTS)

        val hash = NaClCrypto.fromBase64(storedHash)
        val salt = NaClCrypto.fromBase64(storedSalt)
        // A failed derivation counts as a wrong attempt.
        val derivedKey = NaClCrypto.deriveKey(pin, salt)
            ?: return incrementAndCheckWipe()

        // The PIN hash is tried first, so a code matching both hashes always gives Success.
        val result = if (constantTimeEquals(derivedKey, hash)) {
            resetFailedAttempts()
            NaClCrypto.wipe(derivedKey)
            ValidationResult.Success
        } else {
            NaClCrypto.wipe(derivedKey)

            // Check duress hash
            val duressHash = secureStorage.get(KEY_DURESS_HASH)
            val duressSalt = secureStorage.get(KEY_DURESS_SALT)
            if (duressHash != null && duressSalt != null) {
                val dHash = NaClCrypto.fromBase64(duressHash)
                val dSalt = NaClCrypto.fromBase64(duressSalt)
                val dKey = NaClCrypto.deriveKey(pin, dSalt)
                // The comparison runs only when derivation succeeded; dKey is wiped in both the
                // match and the mismatch branch.
                if (dKey != null && constantTimeEquals(dKey, dHash)) {
                    NaClCrypto.wipe(dKey)
                    // Returns early, without resetting or raising the failure count.
                    return ValidationResult.DuressTriggered
                }
                if (dKey != null) {
                    NaClCrypto.wipe(dKey)
                }
            }

            // The value from incrementAndCheckWipe becomes the result of the else branch.
            incrementAndCheckWipe()
        }

        return result
    }

    /**
     * Example: a stored count of 3 becomes 4 and gives Failed(1); the next miss makes it 5 and
     * gives WipeRequired. Later misses keep raising the count and keep returning WipeRequired.
     * Nothing is deleted here; the caller acts on the result.
     */
    private fun incrementAndCheckWipe(): ValidationResult {
        val attempts = getFailedAttempts() + 1
        secureStorage.put(KEY_FAILED_ATTEMPTS, attempts.toString())
        return if (attempts >= MAX_FAILED_ATTEMPTS) {
            ValidationResult.WipeRequired
        } else {
            ValidationResult.Failed(MAX_FAILED_ATTEMPTS - attempts)
        }
    }

    private fun resetFailedAttempts() {
        // Writes "0" instead of removing the entry; getFailedAttempts reads 0 either way.
        secureStorage.put(KEY_FAILED_ATTEMPTS, "0")
    }

    /**
     * Decrypt stored credentials using the PIN.
     * Returns Pair(username, password) or null on failure.
     */
    fun decryptCredentials(pin: String): Pair<String, String>? {
        val encryptedUsernameB64 = secureStorage.get(KEY_USERNAME_ENC) ?: return null
        val encryptedPasswordB64 = secureStorage.get(KEY_PASSWORD_ENC) ?: return null
        // Despite the variable name, this entry holds the credential salt, and it is passed to
        // deriveKey as the salt.
        val encKeyB64 = secureStorage.get(KEY_CREDENTIAL_SALT) ?: return null
        val usernameNonceB64 = secureStorage.get(KEY_CREDENTIAL_NONCE_USER) ?: return null
        val passwordNonceB64 = secureStorage.get(KEY_CREDENTIAL_NONCE_PASS) ?: return null

        val encryptedUsername = NaClCrypto.fromBase64(encryptedUsernameB64)
        val encryptedPassword = NaClCrypto.fromBase64(encryptedPasswordB64)
        val encKey = NaClCrypto.fromBase64(encKeyB64)
        val usernameNonce = NaClCrypto.fromBase64(usernameNonceB64)
        val passwordNonce = NaClCrypto.fromBase64(passwordNonceB64)

        // A wrong PIN derives a different key, so both decryptSecretBox calls return null and the
        // method returns null.
        val derived = NaClCrypto.deriveKey(pin, encKey) ?: return null
        val username = NaClCrypto.decryptSecretBox(encryptedUsername, usernameNonce, derived)
        val password = NaClCrypto.decryptSecretBox(encryptedPassword, passwordNonce, derived)
        NaClCrypto.wipe(derived)

        if (username == null || password == null) return null

        val result = String(username, Charsets.UTF_8) to String(password, Charsets.UTF_8)
        NaClCrypto.wipe(username)
        NaClCrypto.wipe(password)
        return result
    }

    /**
     * Decrypt duress credentials using the duress code.
     * Returns Pair(username, password) or null on failure.
     */
    fun decryptDuressCredentials(duressCode: String): Pair<String, String>? {
        val encryptedUsernameB64 = secureStorage.get(KEY_DURESS_USERNAME_ENC) ?: return null
        val encryptedPasswordB64 = secureStorage.get(KEY_DURESS_PASSWORD_ENC) ?: return null
        // As in decryptCredentials, this is the duress credential salt, not a key.
        val encKeyB64 = secureStorage.get(KEY_DURESS_CRED_SALT) ?: return null
        val usernameNonceB64 = secureStorage.get(KEY_DURESS_CRED_NONCE_USER) ?: return null
        val passwordNonceB64 = secureStorage.get(KEY_DURESS_CRED_NONCE_PASS) ?: return null

        val encryptedUsername = NaClCrypto.fromBase64(encryptedUsernameB64)
        val encryptedPassword = NaClCrypto.fromBase64(encryptedPasswordB64)
        val encKey = NaClCrypto.fromBase64(encKeyB64)
        val usernameNonce = NaClCrypto.fromBase64(usernameNonceB64)
        val passwordNonce = NaClCrypto.fromBase64(passwordNonceB64)

        val derived = NaClCrypto.deriveKey(duressCode, encKey) ?: return null
        val username = NaClCrypto.decryptSecretBox(encryptedUsername, usernameNonce, derived)
        val password = NaClCrypto.decryptSecretBox(encryptedPassword, passwordNonce, derived)
        NaClCrypto.wipe(derived)

        if (username == null || password == null) return null

        val result = String(username, Charsets.UTF_8) to String(password, Charsets.UTF_8)
        NaClCrypto.wipe(username)
        NaClCrypto.wipe(password)
        return result
    }

    /**
     * Activate duress mode: decrypt duress credentials, wipe all sensitive data,
     * and set duress as the new PIN.
     * Returns the AutoLoginCredentials or null if decryption failed.
     */
    suspend fun activateDuress(context: Context, duressCode: String): AutoLoginCredentials? {
        // Decrypt duress credentials
        val accountType = getAccountType()
        // Decryption has to happen before the wipe below, because the wipe removes the duress
        // blobs. If decryption fails, the wipe still proceeds and the method returns null.
        val autoCreds: AutoLoginCredentials? = if (accountType == AccountType.LIVREUR) {
            decryptDuressLivreurCredentials(duressCode)?.let { AutoLoginCredentials.LivreurCredentials(it.first, it.second, it.third) }
        } else {
            decryptDuressCredentials(duressCode)?.let { AutoLoginCredentials.UserCredentials(it.first, it.second) }
        }

        // Wipe ALL accounts and sensitive data
        AccountManager.wipeAllAccounts()

        // Set duress as the new PIN hash/salt (using existing hash/salt from setup)
        val duressHash = secureStorage.get(KEY_DURESS_HASH)
        val duressSalt = secureStorage.get(KEY_DURESS_SALT)
        if (duressHash != null && duressSalt != null) {
            // Copy duress hash → PIN hash
            secureStorage.put(KEY_PIN_HASH, duressHash)
            secureStorage.put(KEY_PIN_SALT, duressSalt)
        }
        // Clear duress entries (now the primary PIN)
        secureStorage.remove(KEY_DURESS_HASH)
        secureStorage.remove(KEY_DURESS_SALT)
        // Clear original credential encryption blobs (keyed to old PIN, now invalid)
        secureStorage.remove(KEY_USERNAME_ENC)
        secureStorage.remove(KEY_PASSWORD_ENC)
        secureStorage.remove(KEY_CREDENTIAL_SALT)
        secureStorage.remove(KEY_CREDENTIAL_NONCE_USER)
        secureStorage.remove(KEY_CREDENTIAL_NONCE_PASS)
        // Clear duress entries consumed
        secureStorage.remove(KEY_DURESS_USERNAME_ENC)
        secureStorage.remove(KEY_DURESS_PASSWORD_ENC)
        secureStorage.remove(KEY_DURESS_CRED_SALT)
        secureStorage.remove(KEY_DURESS_CRED_NONCE_USER)
        secureStorage.remove(KEY_DURESS_CRED_NONCE_PASS)
        secureStorage.remove(KEY_DURESS_SHOP_SLUG_ENC)
        secureStorage.remove(KEY_DURESS_CRED_NONCE_SLUG)
        // Clear shop slug entries
        secureStorage.remove(KEY_SHOP_SLUG_ENC)
        secureStorage.remove(KEY_CREDENTIAL_NONCE_SLUG)
        // With the type removed, getAccountType reads USER afterwards. The pin_enabled flag is
        // left as "true".
        secureStorage.remove(KEY_ACCOUNT_TYPE)

        // Mark duress as activated and enter duress mode
        secureStorage.put(KEY_DURESS_ACTIVATED, "true")
        secureStorage.put(KEY_DURESS_MODE_ACTIVE, "true")

        // Clear livreur-specific SharedPreferences
        MarketplaceApp.getInstance().getSharedPreferences("livreur", Context.MODE_PRIVATE).edit().clear().apply()

        // Clear E2E encryption keys
        MarketplaceApp.getInstance().e2eKeyManager.clearKeys()

        // Clear browsing data
        clearCookiesSync()
        // Image cache clearing is best-effort
        try {
            // memoryCache and diskCache may be null, and the safe calls skip them. Any exception
            // is swallowed so the remaining steps still run.
            Coil.imageLoader(context).memoryCache?.clear()
            Coil.imageLoader(context).diskCache?.clear()
        } catch (e: Exception) {
        }
        com.m404.app.MarketplaceApp.getInstance().apiCacheManager.clear()

        com.m404.app.MarketplaceApp.getInstance().sessionRecoveryManager.clearCredentials()
        com.m404.app.MarketplaceApp.getInstance().uiConfigManager.logout()

        // Reset failed attempts for duress mode
        resetFailedAttempts()

        // These values were captured before the blobs were removed, so they are still returned
        // after the wipe.
        return autoCreds
    }

    /**
     * Wipe all data through a full logout.
     */
    suspend fun wipeAll(context: Context) {
        // All clearing is delegated to the application's full logout, with the given context.
        MarketplaceApp.getInstance().performFullLogout(context)
    }

    /**
     * Switches to the main dispatcher, bridges the removeAllCookies callback into a suspension,
     * then calls flush to persist the change. Callers resume only after both steps finish.
     */
    private suspend fun clearCookiesSync() {
        val cookieManager = CookieManager.getInstance()
        withContext(Dispatchers.Main) {
            suspendCoroutine { continuation ->
                cookieManager.removeAllCookies {
                    continuation.resume(Unit)
                }
            }
            cookieManager.flush()
        }
    }

    /**
     * Requires the current PIN, without counting failures. It removes every PIN, duress,
     * credential, slug, counter, flag and account-type entry, but keeps the never-ask and
     * setup-skipped flags.
     */
    fun disablePin(currentPin: String): Boolean {
        if (!validatePinOnly(currentPin)) return false
        // Clear everything
        secureStorage.remove(KEY_PIN_ENABLED)
        secureStorage.remove(KEY_PIN_HASH)
        secureStorage.remove(KEY_PIN_SALT)
        secureStorage.remove(KEY_DURESS_HASH)
        secureStorage.remove(KEY_DURESS_SALT)
        secureStorage.remove(KEY_DURESS_ACTIVATED)
        secureStorage.remove(KEY_DURESS_MODE_ACTIVE)
        secureStorage.remove(KEY_FAILED_ATTEMPTS)
        secureStorage.remove(KEY_USERNAME_ENC)
        secureStorage.remove(KEY_PASSWORD_ENC)
        secureStorage.remove(KEY_CREDENTIAL_SALT)
        secureStorage.remove(KEY_CREDENTIAL_NONCE_USER)
        secureStorage.remove(KEY_CREDENTIAL_NONCE_PASS)
        secureStorage.remove(KEY_DURESS_USERNAME_ENC)
        secureStorage.remove(KEY_DURESS_PASSWORD_ENC)
        secureStorage.remove(KEY_DURESS_CRED_SALT)
        secureStorage.remove(KEY_DURESS_CRED_NONCE_USER)
        secureStorage.remove(KEY_DURESS_CRED_NONCE_PASS)
        secureStorage.remove(KEY_DURESS_SHOP_SLUG_ENC)
        secureStorage.remove(KEY_DURESS_CRED_NONCE_SLUG)
        secureStorage.remove(KEY_SHOP_SLUG_ENC)
        secureStorage.remove(KEY_CREDENTIAL_NONCE_SLUG)
        secureStorage.remove(KEY_ACCOUNT_TYPE)
        return true
    }

    companion object {
        /**
         * The fifth consecutive wrong code makes validatePin return WipeRequired.
         */
        private const val MAX_FAILED_ATTEMPTS = 5

        /**
         * These strings are the names of the entries in SecureStorage; renaming one would orphan
         * values already stored under the old name.
         */
        private const val KEY_PIN_ENABLED = "pin_enabled"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_PIN_SALT = "pin_salt"
        private const val KEY_DURESS_HASH = "duress_hash"
        private const val KEY_DURESS_SALT = "duress_salt"
        private const val KEY_DURESS_ACTIVATED = "duress_activated"
        private const val KEY_DURESS_MODE_ACTIVE = "duress_mode_active"
        private const val KEY_FAILED_ATTEMPTS = "pin_failed_attempts"
        private const val KEY_USERNAME_ENC = "stored_username_enc"
        private const val KEY_PASSWORD_ENC = "stored_password_enc"
        private const val KEY_CREDENTIAL_SALT = "credential_salt"
        private const val KEY_CREDENTIAL_NONCE_USER = "credential_nonce_user"
        private const val KEY_CREDENTIAL_NONCE_PASS = "credential_nonce_pass"
        private const val KEY_DURESS_USERNAME_ENC = "duress_username_enc"
        private const val KEY_DURESS_PASSWORD_ENC = "duress_password_enc"
        private const val KEY_DURESS_CRED_SALT = "duress_cred_salt"
        private const val KEY_DURESS_CRED_NONCE_USER = "duress_cred_nonce_user"
        private const val KEY_DURESS_CRED_NONCE_PASS = "duress_cred_nonce_pass"
        private const val KEY_NEVER_ASK = "pin_never_ask"
        private const val KEY_SETUP_SKIPPED = "pin_setup_skipped"
        private const val KEY_ACCOUNT_TYPE = "pin_account_type"
        private const val KEY_SHOP_SLUG_ENC = "stored_shop_slug_enc"
        private const val KEY_CREDENTIAL_NONCE_SLUG = "credential_nonce_slug"
        private const val KEY_DURESS_SHOP_SLUG_ENC = "duress_shop_slug_enc"
        private const val KEY_DURESS_CRED_NONCE_SLUG = "duress_cred_nonce_slug"
    }
}
