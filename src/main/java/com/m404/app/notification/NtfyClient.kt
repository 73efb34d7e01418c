/*
 * Keeps a long-lived ntfy Server-Sent Events stream open for one topic and turns each new
 * "message" event into an EncryptedNotification passed to a callback. subscribe loops until its
 * coroutine is cancelled. Each pass waits for the network, opens the stream, reads "data: " lines
 * and hands each one to parseNtfyEvent, then backs off before reconnecting. connection,
 * consecutiveFailures and seenMessageIds are shared by subscribe, disconnect and the parser.
 * stateFlow reports each phase as Connecting, Connected, Disconnected or Error.
 */
package com.m404.app.notification

import android.util.Log
import com.m404.app.network.NetworkMonitor
import com.m404.shared.model.EncryptedNotification
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * ntfy SSE client — connects to a topic using the anonymous token,
 * parses incoming encrypted notification payloads.
 *
 * Uses plain HttpURLConnection for SSE streaming.
 */
class NtfyClient {

    /**
     * Backoff starts at RECONNECT_DELAY_MS and doubles per failure.
     * MAX_RECONNECT_DELAY_SERVER_ERROR_MS is used as the cap only after more than ten consecutive
     * failures that ended on a 5xx response.
     */
    companion object {
        private const val TAG = "NtfyClient"
        private const val RECONNECT_DELAY_MS = 5_000L
        private const val MAX_RECONNECT_DELAY_MS = 30_000L
        private const val MAX_RECONNECT_DELAY_SERVER_ERROR_MS = 300_000L
    }

    sealed class State {
        data object Connecting : State()
        data object Connected : State()
        data object Disconnected : State()
        data class Error(val message: String) : State()
    }

    /**
     * ignoreUnknownKeys affects only typed decoding; the parser here reads raw JsonElements, so
     * any extra envelope fields are simply never looked at.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val _stateFlow = MutableStateFlow<State>(State.Disconnected)
    val stateFlow: StateFlow<State> = _stateFlow.asStateFlow()

    /**
     * Holds the open stream so that disconnect, called from outside the subscribe coroutine, can
     * close it and unblock readLine.
     */
    private var connection: HttpURLConnection? = null
    /**
     * Reset to 0 on a 200 response and after the network comes back, so the backoff restarts at
     * the base delay.
     */
    private var consecutiveFailures = 0

    val state: State get() = _stateFlow.value

    /**
     * Track message IDs to deduplicate replays when ntfy reconnects.
     * Keeps the last 500 seen message IDs in memory.
     */
    private val seenMessageIds = LinkedHashSet<String>()

    /**
     * Timestamp (System.currentTimeMillis) of the last parsed SSE event.
     */
    @Volatile
    var lastEventTime: Long = 0L
        /**
         * Written on connect and on every non-empty data line, keepalives included, so callers can
         * compare it with the current time to detect a stalled stream.
         */
        private set

    /**
     * Suspends until cancelled; it returns normally only through cancellation. onNotification is
     * invoked on a Dispatchers.IO thread, in stream order, one event at a time.
     */
    suspend fun subscribe(
        anonymousToken: String,
        networkMonitor: NetworkMonitor,
        onNotification: (EncryptedNotification) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                while (isActive) {
                    // Wait for network before attempting connection
                    if (!networkMonitor.isOnline.value) {
                        Log.d(TAG, "Offline — suspending until network available")
                        _stateFlow.value = State.Disconnected
                        // Suspends until the monitor's flow emits once, so no connection attempts
                        // are made while offline.
                        networkMonitor.onNetworkAvailable.first()
                        Log.d(TAG, "Network available — resuming connection")
                        consecutiveFailures = 0
                    }

                    // Stays null when the failure happens before a status is read, such as a DNS
                    // or connect timeout, so those failures never qualify for the longer
                    // server-error cap.
                    var lastHttpStatus: Int? = null
                    try {
                        _stateFlow.value = State.Connecting

                        val url = URL("https://ntfy.push-relay.example/$anonymousToken/sse")
                        connection = (url.openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            setRequestProperty("Accept", "text/event-stream")
                            connectTimeout = 30_000
                            readTimeout = 0 // No read timeout for SSE
                            doInput = true
                        }

                        // Triggers the actual connect; a network failure here throws and is
                        // handled by the generic catch below.
                        val httpStatus = connection!!.responseCode
                        lastHttpStatus = httpStatus
                        // Any non-200 status, including redirects and 4xx, is turned into an
                        // IOException so it goes through the same cleanup and backoff path.
                        if (httpStatus != 200) {
                            _stateFlow.value = State.Error("HTTP $httpStatus")
                            connection?.disconnect()
                            connection = null
                            throw IOException("HTTP $httpStatus")
                        }

                        _stateFlow.value = State.Connected
                        lastEventTime = System.currentTimeMillis()
                        consecutiveFailures = 0
                        Log.d(TAG, "Connected to ntfy topic")

                        val reader = BufferedReader(
                            InputStreamReader(connection!!.inputStream)
                        )

                        // Read SSE lines
                        while (isActive) {
                            // A null result means the server closed the stream; that is still
                            // counted as a failure below, so the first retry after a healthy
                            // session waits 5 s.
                            val line = reader.readLine() ?: break

                            // SSE format: "data: {json}"
                            if (line.startsWith("data: ")) {
                                val jsonStr = line.removePrefix("data: ").trim()
                                // A bare "data: " line is skipped without updating lastEventTime.
                                if (jsonStr.isEmpty()) continue

                                // Mark that we received an event (heartbeat or message)
                                lastEventTime = System.currentTimeMillis()

                                try {
                                    val notification = parseNtfyEvent(jsonStr)
                                    if (notification != null) {
                                        onNotification(notification)
                                    }
                                } catch (e: Exception) {
                                    Log.w(TAG, "Failed to parse ntfy event: ${e.message}")
                                }
                            }
                            // Ignore empty lines, comments (":"), and event: lines
                        }

                    } catch (e: CancellationException) {
                        // Leaves the outer loop without a delay; the finally block then closes the
                        // connection.
                        break
                    } catch (e: Exception) {
                        Log.w(TAG, "ntfy connection error: ${e.message}")
                        _stateFlow.value = State.Error(e.message ?: "Unknown error")
                    }

                    // Connection dropped — clean up and retry
                    connection?.disconnect()
                    connection = null

                    // Checked after cleanup because cancellation can arrive while the stream is
                    // blocked in readLine, which ends with an exception rather than a
                    // CancellationException.
                    if (!isActive) break

                    // Keeps an Error state visible to observers instead of overwriting it with
                    // Disconnected.
                    consecutiveFailures++
                    if (_stateFlow.value !is State.Error) _stateFlow.value = State.Disconnected

                    // If network is down, skip the delay — we'll suspend at the top of the loop
                    if (!networkMonitor.isOnline.value) continue

                    // Determine if this was a server-side error (5xx)
                    val isServerError = lastHttpStatus != null && lastHttpStatus in 500..599
                    val maxDelay = if (isServerError && consecutiveFailures > 10) {
                        MAX_RECONNECT_DELAY_SERVER_ERROR_MS
                    } else {
                        MAX_RECONNECT_DELAY_MS
                    }
                    // The shift is capped at 5, so the largest multiplier is 32. For failures 1,
                    // 2, 3 and 4 the delays are 5 s, 10 s, 20 s and 30 s (capped). After more than
                    // ten 5xx failures the delay is 160 s, which is 5 s times 32 and below the 300
                    // s cap.
                    val delayMs = minOf(
                        RECONNECT_DELAY_MS * (1L shl minOf(consecutiveFailures - 1, 5)),
                        maxDelay
                    )
                    Log.d(TAG, "Reconnecting in ${delayMs}ms (attempt $consecutiveFailures)")
                    delay(delayMs)
                }
            } finally {
                // Runs on cancellation as well as normal exit, leaving stateFlow at Disconnected.
                connection?.disconnect()
                connection = null
                _stateFlow.value = State.Disconnected
            }
        }
    }

    /**
     * Closing the connection makes a blocked readLine in subscribe fail, but it does not cancel
     * that coroutine. subscribe will reconnect unless its job is cancelled too.
     */
    fun disconnect() {
        try {
            connection?.disconnect()
        } catch (_: Exception) {}
        connection = null
        _stateFlow.value = State.Disconnected
        // Clearing the ID history means a later subscription may deliver again any message the
        // server replays.
        seenMessageIds.clear()
        consecutiveFailures = 0
    }

    /**
     * Extract the $.message field from ntfy's SSE event envelope.
     * Returns null for non-message events (keepalives, open, etc).
     *
     * ntfy envelope: {"id":"...","event":"message","message":"<our JSON payload>"}
     * Our payload:   {"encrypted_payload":"...","nonce":"...","ephemeral_public_key":"...","type":"..."}
     */
    private fun parseNtfyEvent(jsonStr: String): EncryptedNotification? {
        // Malformed JSON or a non-object value throws; the caller logs the exception and drops
        // that line.
        val envelope = json.parseToJsonElement(jsonStr).jsonObject

        // Only process "message" events — skip "open", "keepalive", etc.
        val event = envelope["event"]?.jsonPrimitive?.content
        if (event != "message") return null

        // Deduplicate by ntfy message ID (handles replays on reconnect)
        val messageId = envelope["id"]?.jsonPrimitive?.content
        if (messageId != null) {
            // The ID is recorded before the inner payload is checked, so an event with a valid ID
            // but a missing or bad message is still marked as seen.
            if (messageId in seenMessageIds) return null
            seenMessageIds.add(messageId)
            if (seenMessageIds.size > 500) {
                // LinkedHashSet iterates in insertion order, so first() is the oldest ID. This
                // keeps at most 500 entries.
                seenMessageIds.remove(seenMessageIds.first())
            }
        }

        // Extract the inner message — this IS our encrypted payload
        val messageField = envelope["message"]?.jsonPrimitive?.content ?: return null

        // Parse the inner encrypted payload
        val payload = json.parseToJsonElement(messageField).jsonObject

        // Each `?: return null` drops the whole event if that required field is absent. Only type
        // falls back, to "system".
        return EncryptedNotification(
            encryptedPayload = payload["encrypted_payload"]?.jsonPrimitive?.content ?: return null,
            nonce = payload["nonce"]?.jsonPrimitive?.content ?: return null,
            ephemeralPublicKey = payload["ephemeral_public_key"]?.jsonPrimitive?.content ?: return null,
            type = payload["type"]?.jsonPrimitive?.content ?: "system",
        )
    }
}
