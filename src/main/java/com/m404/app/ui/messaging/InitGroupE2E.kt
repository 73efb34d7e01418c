package com.m404.app.ui.messaging

import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.GroupKeyEnvelopeDto
import com.m404.shared.model.ThreadDto
import kotlin.coroutines.cancellation.CancellationException

/**
 * Retrieves epoch keys for this thread from the server, decrypts any envelopes
 * we can open with our private key, and stores the decrypted keys via GroupKeyManager.
 * Returns the id of the latest epoch we hold a key for, or the thread's currentEpochId
 * if nothing could be loaded.
 */
suspend fun ThreadDetailViewModel.initGroupE2E(thread: ThreadDto): String? {
    return try {
        // First, check if we need to set up keys (group needs_key_setup)
        if (thread.needsKeySetup == true && (thread.myRole == "owner" || thread.myRole == "admin")) {
            setupGroupKeys(thread)
        }

        // With no key response or no local private key, fall back to the thread's epoch.
        val resp = api.getGroupKeys(threadId).getOrNull() ?: return thread.currentEpochId
        val myPrivateKey = keyManager.getPrivateKey() ?: return thread.currentEpochId

        var resultEpochId = thread.currentEpochId

        for (epoch in resp.epochs) {
            // Skip legacy epochs
            if (epoch.isLegacy) continue

            // A stored key counts as held without decrypting again.
            if (GroupKeyManager.getEpochKey(threadId, epoch.id) != null) {
                // Already have this epoch key
                resultEpochId = epoch.id
                continue
            }

            // Epochs with no envelope, or one our key cannot open, keep the previous result.
            val envelope = epoch.envelope ?: continue
            val decrypted = GroupKeyManager.decryptEnvelope(envelope, myPrivateKey) ?: continue
            GroupKeyManager.storeEpochKey(threadId, epoch.id, decrypted)
            // Later epochs in server order override earlier ones in resultEpochId.
            resultEpochId = epoch.id
        }

        resultEpochId
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        thread.currentEpochId
    }
}

/**
 * A group whose keys were never set up gets its first epoch from an owner or admin: one random
 * group key, sealed for each member whose public key is known.
 */
suspend fun ThreadDetailViewModel.setupGroupKeys(thread: ThreadDto) {
    val members = api.getMembers(thread.id).getOrThrow().members
    val groupKey = NaClCrypto.generateGroupKey()
    val epoch = api.setupGroupKeys(thread.id, sealGroupKey(api, groupKey, members.map { it.userId })).getOrThrow().epoch
    GroupKeyManager.storeEpochKey(thread.id, epoch.id, groupKey)
}

/** [groupKey] sealed for each of [userIds] whose public key the server holds. */
suspend fun sealGroupKey(api: ThreadApi, groupKey: ByteArray, userIds: List<String>): Map<String, GroupKeyEnvelopeDto> =
    userIds.mapNotNull { userId ->
        val publicKey = api.getUserPublicKey(userId).getOrNull()?.publicKey ?: return@mapNotNull null
        val (sealed, nonce, sender) = NaClCrypto.encryptGroupKeyForMember(groupKey, NaClCrypto.fromBase64(publicKey))
        userId to GroupKeyEnvelopeDto(NaClCrypto.toBase64(sealed), NaClCrypto.toBase64(nonce), NaClCrypto.toBase64(sender))
    }.toMap()
