package com.m404.shared.network

/** Outcome of a single HTTP call. */
sealed class HttpResult {
    /** Successful response with the raw response body. [etag] is set when present. */
    data class Success(val body: String, val etag: String?) : HttpResult()

    /** Not modified — caller should reuse its cached body. */
    data object NotModified : HttpResult()

    /** Unauthorized response. [body] carries the response body; empty by default. */
    data class Unauthorized(val body: String = "") : HttpResult()

    /** Failed response with status [code] and [message]. */
    data class Error(val code: Int, val message: String) : HttpResult()
}
