package com.m404.shared.network

/**
 * Platform-supplied HTTP transport.
 */
interface PlatformHttpClient {
    /**
     * Passing a previous Success etag allows NotModified, meaning the caller reuses its cached
     * body.
     */
    suspend fun get(
        url: String,
        etag: String? = null,
        longPoll: Boolean = false,
        bearerToken: String? = null,
    ): HttpResult

    /**
     * Unlike put and delete, this accepts a bearer token and long-poll flag.
     */
    suspend fun post(
        url: String,
        body: String,
        longPoll: Boolean = false,
        bearerToken: String? = null,
    ): HttpResult

    /** PUT a [body]. [body] may be null for "no body" requests. */
    suspend fun put(url: String, body: String? = null): HttpResult

    /** DELETE the resource at [url]. No request body. */
    suspend fun delete(url: String): HttpResult
}
