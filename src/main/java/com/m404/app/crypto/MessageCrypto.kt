package com.m404.app.crypto

import android.util.Base64
import com.m404.shared.model.SendMessagePayload
import com.m404.shared.model.UnifiedMessageDto

/**
 * Message encryption/decryption for direct (NaCl box with ephemeral keys plus a
 * sender copy) and group (shared epoch key) conversations.
 */
object MessageCrypto {

  // ── Decryption result ─────────────────────────────────────────────────────

  sealed class DecryptionResult {
    data class Success(val plaintext: String) : DecryptionResult()
    data class ServerContent(val content: String) : DecryptionResult()
    data class LegacyV1(val label: String = "[Message ancien — format obsolète]") : DecryptionResult()
    data class GroupE2E(val text: String) : DecryptionResult()
    data object Deleted : DecryptionResult()
    data object NoGroupKey : DecryptionResult()
    data class Failed(val reason: String) : DecryptionResult()
  }

  // ── Decrypt ───────────────────────────────────────────────────────────────

  /**
   * Decrypts a message.
   *
   * @param msg                   Decoded message DTO.
   * @param currentUserId         ID of the authenticated user.
   * @param myPrivateKey          NaCl box private key (null = vault locked).
   * @param threadId              Thread id (required for group decrypt).
   * @param keyEpochId            Epoch ID from the message envelope.
   */
  fun decrypt(
    msg: UnifiedMessageDto,
    currentUserId: String,
    myPrivateKey: ByteArray?,
    threadId: String = "",
    keyEpochId: String? = null,
  ): DecryptionResult {
    // 0. Deleted
    if (msg.isDeleted) return DecryptionResult.Deleted

    // 1. Group E2E
    if (keyEpochId != null && msg.ciphertext != null && msg.ephemeralPublicKey == null) {
      // Only messages with an epoch id, a ciphertext and no ephemeral key reach this branch, and
      // it always returns, so a missing epoch key never falls through to server content. threadId
      // must be the real thread, since the default empty id is also used for the lookup.
      val groupKey = GroupKeyManager.getEpochKey(threadId, keyEpochId)
        ?: return DecryptionResult.NoGroupKey
      return try {
        val cipher = Base64.decode(msg.ciphertext, Base64.DEFAULT)
        // A missing nonce returns Failed from inside the try, and the catch is skipped.
        val nonce = Base64.decode(msg.nonce ?: return DecryptionResult.Failed("Missing nonce"), Base64.DEFAULT)
        val text = NaClCrypto.decryptGroupMessage(cipher, nonce, groupKey)
        if (text != null) DecryptionResult.GroupE2E(text) else DecryptionResult.Failed("Group E2E decryption failed")
      } catch (_: Exception) {
        DecryptionResult.Failed("Group E2E decryption failed")
      }
    }

    // 2. Plain content supplied by the server
    msg.content?.let { return DecryptionResult.ServerContent(it) }

    // 3. Legacy v1
    if (msg.encryptionVersion == 1) return DecryptionResult.LegacyV1()

    // 4. No private key
    if (myPrivateKey == null) return DecryptionResult.Failed("No private key available")

    // 5. Sender copy of own message
    if (
      msg.senderId == currentUserId &&
      msg.senderCiphertext != null &&
      msg.senderNonce != null
    ) {
      try {
        val cipher = Base64.decode(msg.senderCiphertext, Base64.DEFAULT)
        val nonce = Base64.decode(msg.senderNonce, Base64.DEFAULT)
        val plain = NaClCrypto.decryptForSelf(cipher, nonce, myPrivateKey)
        // A null or throwing sender copy does not return. It falls through to the recipient copy
        // in step 6.
        if (plain != null) return DecryptionResult.Success(plain)
      } catch (_: Exception) { /* fall through */ }
    }

    // 6. Recipient copy, encrypted with an ephemeral key
    if (
      msg.ciphertext != null &&
      msg.nonce != null &&
      msg.ephemeralPublicKey != null
    ) {
      try {
        val cipher = Base64.decode(msg.ciphertext, Base64.DEFAULT)
        val nonce = Base64.decode(msg.nonce, Base64.DEFAULT)
        val ephPk = Base64.decode(msg.ephemeralPublicKey, Base64.DEFAULT)
        val plain = NaClCrypto.decryptMessageEphemeral(cipher, nonce, ephPk, myPrivateKey)
        if (plain != null) return DecryptionResult.Success(plain)
      } catch (_: Exception) { /* fall through */ }
    }

    // Reached when neither copy is present or both failed to decrypt.
    return DecryptionResult.Failed("Decryption failed")
  }

  // ── Encrypt ───────────────────────────────────────────────────────────────

  /**
   * Encrypt [plaintext] for a DM recipient.
   * Returns a [SendMessagePayload] ready to be sent to the backend.
   */
  fun encryptForRecipient(
    plaintext: String,
    recipientPublicKey: ByteArray,
    myPrivateKey: ByteArray,
    mediaId: String? = null,
    messageType: String? = null,
  ): SendMessagePayload {
    val (ciphertext, nonce, ephemeralPublicKey) = NaClCrypto.encryptMessageEphemeral(plaintext, recipientPublicKey)
    // The sender copy is encrypted with the sender's own key, so step 5 of decrypt can read one's
    // own messages back without the recipient's key.
    val (selfCiphertext, selfNonce) = NaClCrypto.encryptForSelf(plaintext, myPrivateKey)
    // NO_WRAP keeps each field on one line. decrypt decodes with DEFAULT, which also accepts
    // unwrapped input.
    return SendMessagePayload(
      ciphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP),
      nonce = Base64.encodeToString(nonce, Base64.NO_WRAP),
      ephemeralPublicKey = Base64.encodeToString(ephemeralPublicKey, Base64.NO_WRAP),
      senderCiphertext = Base64.encodeToString(selfCiphertext, Base64.NO_WRAP),
      senderNonce = Base64.encodeToString(selfNonce, Base64.NO_WRAP),
      mediaId = mediaId,
      messageType = messageType,
    )
  }

  /**
   * Encrypt [plaintext] for a group epoch.
   * Returns a [SendMessagePayload] ready to be sent to the backend.
   */
  fun encryptForGroup(
    plaintext: String,
    groupKey: ByteArray,
    epochId: String,
    mentions: List<String>? = null,
  ): SendMessagePayload {
    // The payload carries no ephemeral key. That absence, together with keyEpochId, is what sends
    // it down the group branch of decrypt.
    val (ciphertext, nonce) = NaClCrypto.encryptGroupMessage(plaintext, groupKey)
    return SendMessagePayload(
      ciphertext = NaClCrypto.toBase64(ciphertext),
      nonce = NaClCrypto.toBase64(nonce),
      keyEpochId = epochId,
      mentions = mentions,
    )
  }

  /**
   * Unencrypted, server-readable payload.
   */
  fun prepareServerMessage(
    content: String,
    mediaId: String? = null,
    messageType: String? = null,
    mentions: List<String>? = null,
  ): SendMessagePayload = SendMessagePayload(
    content = content,
    mediaId = mediaId,
    messageType = messageType,
    mentions = mentions,
  )
}
