package com.m404.app.ui.messaging.components

import androidx.compose.runtime.MutableState
import com.m404.app.data.api.ThreadApi
import com.m404.shared.api.EmbedApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.EmbedResolveResponse
import com.m404.shared.model.ThreadDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Loads threads list and embed preview in parallel using Deferred.
 * Returns the Result of the embed resolve.
 */
internal suspend fun CoroutineScope.loadPickerData(
    threadApi: ThreadApi,
    threads: MutableState<List<ThreadDto>>,
    embedApi: EmbedApi,
    type: String,
    slug: String,
    id: String?,
    embedPreview: MutableState<EmbedData?>
): Result<EmbedResolveResponse> {
    // Launch both requests in parallel
    val threadsDeferred = async {
        // A failed thread fetch is neither thrown nor returned; the previous list stays in state.
        threadApi.getThreads().also { result ->
            result.onSuccess { threads.value = it.threads }
        }
    }
    val embedDeferred = async {
        // A blank slug is passed as null.
        embedApi.resolve(type, slug.takeIf { it.isNotBlank() }, id).also { result ->
            result.onSuccess { embedPreview.value = it.embed }
        }
    }
    // Wait for threads (result handled via state)
    threadsDeferred.await()
    // Both requests have finished here, so the thread list is already set when the caller gets the
    // embed result.
    return embedDeferred.await()
}
