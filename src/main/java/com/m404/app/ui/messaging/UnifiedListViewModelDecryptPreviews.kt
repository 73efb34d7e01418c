/*
 * Builds a map from thread id to a preview of each thread's last message, decrypted with the
 * caller's private key, and publishes it to _previews in one assignment. Threads without a last
 * message, or whose decrypt returns null, get no entry.
 */
package com.m404.app.ui.messaging

import android.util.Log
import com.m404.shared.model.ThreadDto

internal suspend fun UnifiedListViewModel.decryptPreviews(
    threads: List<ThreadDto>,
    currentUserId: String,
    myPrivateKey: ByteArray,
) {
    val result = mutableMapOf<String, String>()
    for (thread in threads) {
        val last = thread.lastMessage ?: continue
        val preview = decryptSinglePreview(thread, last, currentUserId, myPrivateKey)
        if (preview == null) {
            Log.d("UnifiedListViewModel", "  decrypt FAIL thread[${thread.id.take(8)}] type=${thread.type} msgType=${last.messageType} content=${last.content?.take(20)} cipher=${last.ciphertext?.take(10)}")
            continue
        }

        // Own messages get "Vous : ", group and channel messages get the sender's username, and
        // any other thread type gets no prefix.
        val prefix = when {
            last.senderId == currentUserId -> "Vous : "
            thread.type in listOf("group", "channel") -> "${last.senderUsername} : "
            else -> ""
        }

        result[thread.id] = prefix + preview
        // Decrypted text stays out of the log; only its length is recorded
        Log.d("UnifiedListViewModel", "  decrypt OK thread[${thread.id.take(8)}] => ${(prefix + preview).length} chars")
    }
    Log.d("UnifiedListViewModel", "decryptPreviews: result=${result.size} previews")
    // Replaces the whole map, so previews for threads missing from this list are dropped.
    _previews.value = result
}
