/*
 * Renders the send bar of the conversation picker as a composable function object used as animated
 * content. It reads the selection count and the sending flag from shared state holders. A click
 * launches a coroutine that runs sendEmbedToThreads on the IO dispatcher, passing it the same
 * holders for embed preview, threads, selection, sent and error.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ThreadApi
import com.m404.shared.api.EmbedApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.ThreadDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

internal class ConversationPickerSendContent(
    private val coroutineScope: CoroutineScope,
    private val embedApi: EmbedApi,
    private val type: String,
    private val slug: String,
    private val id: String?,
    private val app: MarketplaceApp,
    private val threadApi: ThreadApi,
    private val onSent: () -> Unit,
    private val selectedIds: MutableState<Set<String>>,
    private val sending: MutableState<Boolean>,
    private val embedPreview: MutableState<EmbedData?>,
    private val threads: MutableState<List<ThreadDto>>,
    private val sent: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Reading both values here during composition subscribes this content, so the bar
        // recomposes whenever the selection set or the sending flag changes.
        val selectedCount = selectedIds.value.size
        val currentSending: Boolean = sending.value
        // The click lambda is kept across recompositions and rebuilt only when one of the listed
        // keys changes. The state holders are captured as references, so their current values are
        // read only when the send runs.
        val handleSend: () -> Unit = remember(coroutineScope, embedApi, type, slug, id, app, threadApi, onSent) {
            {
                coroutineScope.launch {
                    // The flag is set before switching to IO so the bar shows sending for the
                    // whole request. withContext suspends, so the flag clears only after
                    // sendEmbedToThreads returns. In a supervisorScope a failed send reaches its catch
                    // instead of cancelling the whole scope.
                    sending.value = true
                    withContext(context = Dispatchers.IO, block = { supervisorScope { sendEmbedToThreads(embedApi, type, slug, id, onSent, embedPreview, threads, selectedIds, app, threadApi, sent, error) } })
                    sending.value = false
                }
            }
        }
        // For example, with three threads selected and no request running, the bar gets count 3
        // and sending false.
        SendActionBar(
            count = selectedCount,
            sending = currentSending,
            onClick = handleSend,
        )
    }
}
