/*
 * Implements PlatformHttpClient for tests: every call appends a line to requests and returns
 * whatever answer gives, and a test can swap answer between calls.
 */
package com.m404.shared

import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient

/** A PlatformHttpClient that answers each request from [answer] and records what was asked. */
class FakeHttpClient(var answer: (method: String, url: String, etag: String?) -> HttpResult) : PlatformHttpClient {
    val requests = mutableListOf<String>()
    var lastBody: String? = null

    private fun call(method: String, url: String, etag: String? = null): HttpResult {
        // An etag is appended only for GET, since the other verbs pass none, which gives lines
        // like "GET url etag=e1".
        requests += "$method $url" + (etag?.let { " etag=$it" } ?: "")
        return answer(method, url, etag)
    }

    override suspend fun get(url: String, etag: String?, longPoll: Boolean, bearerToken: String?) = call("GET", url, etag)
    /**
     * Only post keeps its body, and the body passed to put is dropped.
     */
    override suspend fun post(url: String, body: String, longPoll: Boolean, bearerToken: String?) = call("POST", url).also { lastBody = body }
    override suspend fun put(url: String, body: String?) = call("PUT", url)
    override suspend fun delete(url: String) = call("DELETE", url)
}
