/*
 * Holds help items grouped by screen key in a StateFlow that UI code can collect, filled by
 * background loads through HelpApi. initialize forces an unconditional fetch, while refresh sends
 * the cached ETag. Both publish only on success and leave the current map untouched on failure.
 * Lookups read the current snapshot synchronously, so they return empty results until a load has
 * succeeded.
 */
package com.m404.shared.api

import com.m404.shared.model.HelpItem
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HelpManager(httpClient: PlatformHttpClient) {

    private val api = HelpApi(httpClient)
    /**
     * SupervisorJob keeps one failed load from cancelling the scope, so later initialize or
     * refresh calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _helpData = MutableStateFlow<Map<String, List<HelpItem>>>(emptyMap())
    val helpData: StateFlow<Map<String, List<HelpItem>>> = _helpData.asStateFlow()

    var loaded = false
        private set

    fun initialize() {
        scope.launch {
            api.getAll(forceRefresh = true).onSuccess { response ->
                _helpData.value = response.help
                loaded = true
            }
        }
    }

    fun refresh() {
        scope.launch {
            api.getAll(forceRefresh = false).onSuccess { response ->
                _helpData.value = response.help
                loaded = true
            }
        }
    }

    fun getForScreen(key: String): List<HelpItem> {
        return _helpData.value[key] ?: emptyList()
    }

    /**
     * True for a key mapped to an empty list, a case getForScreen cannot tell apart from a missing
     * key.
     */
    fun hasHelpForScreen(key: String): Boolean {
        return _helpData.value.containsKey(key)
    }

    fun clear() {
        _helpData.value = emptyMap()
        loaded = false
        // Clearing the api also drops its ETag, so the next refresh fetches a full body instead of
        // getting not modified with no cache.
        api.clear()
    }
}
