/*
 * Sends one embed as a message to each selected thread, using the loaded preview or resolving it
 * if absent. The embed is serialized to JSON once, then encrypted and sent per thread in parallel
 * child coroutines. Success sets sent and calls onSent; any exception stores its message in error
 * instead.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.runtime.MutableState
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ThreadApi
import com.m404.shared.api.EmbedApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.ThreadDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.json.Json

/**
 * Sends the resolved embed to every selected thread, encrypting it per thread.
 * Uses coroutines + awaitAll for parallel sends.
 */
internal suspend fun CoroutineScope.sendEmbedToThreads(
    embedApi: EmbedApi,
    type: String,
    slug: String,
    id: String?,
    onSent: () -> Unit,
    embedPreview: MutableState<EmbedData?>,
    threads: MutableState<List<ThreadDto>>,
    selectedIds: MutableState<Set<String>>,
    app: MarketplaceApp,
    threadApi: ThreadApi,
    sent: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        // A null preview means the earlier resolve failed or had not finished, so it is retried
        // here; getOrThrow routes a failure to the catch below.
        val embed = embedPreview.value ?: run {
            embedApi.resolve(type, slug.takeIf { it.isNotBlank() }, id)
                .getOrThrow().embed
        }
        val embedPayload = Json.encodeToString(EmbedData.serializer(), embed)
        val allThreads = threads.value
        // Selected ids missing from the loaded list are dropped, so an empty match sends nothing
        // yet still reports success.
        val selected = allThreads.filter { it.id in selectedIds.value }
        // Send to all threads in parallel
        val results = selected.map { thread ->
            async {
                val encrypted = encryptEmbed(embedPayload, thread, app)
                threadApi.sendMessage(thread.id, encrypted).getOrThrow()
            }
        }
        // awaitAll rethrows the first send failure, so sent stays false even if some threads
        // already received the message.
        results.awaitAll()
        sent.value = true
        onSent()
    } catch (e: Exception) {
        error.value = e.message ?: "Erreur d'envoi"
    }
}
