/*
 * Runs polling loops without an exit condition of their own in a coroutine scope that the caller
 * supplies. pollSingle queries one thread and poll queries all threads. Each loop keeps a
 * timestamp, starts it from since, passes it on every request, and replaces it with the serverTime
 * of each successful response. Responses and errors are handed to the callbacks from the launched
 * coroutine.
 */
package com.m404.app.data.polling

import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.UnifiedPollResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Thread-based polling utility.
 */
class ThreadPoller(private val api: ThreadApi) {

    /**
     * Polls a single thread, carrying the since-timestamp over between requests.
     */
    fun pollSingle(
        threadId: String,
        since: String,
        scope: CoroutineScope,
        onResponse: (UnifiedPollResponse) -> Unit,
        onError: (Exception) -> Unit
    ): Job {
        return scope.launch {
            // Only this coroutine reads or writes the cursor, so each returned Job keeps its own.
            // After a failure it stays unchanged, and the same timestamp is sent again.
            var lastTimestamp = since
            while (true) {
                try {
                    val result = api.pollThread(threadId, lastTimestamp)
                    result.onSuccess { response ->
                        lastTimestamp = response.serverTime
                        onResponse(response)
                    }
                    // Throwables that are not Exceptions are wrapped, so onError receives an
                    // Exception on this path as well.
                    result.onFailure { error ->
                        onError(error as? Exception ?: Exception(error))
                        // The five-second pause follows only a failure. A successful response
                        // leads straight into the next request.
                        delay(5000)
                    }
                } catch (e: Exception) {
                    onError(e)
                    delay(5000)
                }
            }
        }
    }

    /**
     * Poll all threads using the unified polling endpoint.
     */
    fun poll(since: String, scope: CoroutineScope, onResponse: (UnifiedPollResponse) -> Unit, onError: (Exception) -> Unit): Job {
        return scope.launch {
            var lastTimestamp = since
            while (true) {
                try {
                    val result = api.pollAll(lastTimestamp)
                    result.onSuccess { response ->
                        lastTimestamp = response.serverTime
                        onResponse(response)
                    }
                    result.onFailure { error ->
                        onError(error as? Exception ?: Exception(error))
                        delay(5000)
                    }
                } catch (e: Exception) {
                    onError(e)
                    delay(5000)
                }
            }
        }
    }
}
