/*
 * Turns a CacheResult into a Kotlin Result, deserializing whichever body it carries and turning
 * failures without a body into exceptions.
 */
@file:JvmName("CacheResultKt")

package com.m404.shared.cache

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException

/**
 * Any variant with a body succeeds, including ErrorWithStale. Exceptions thrown by deserialize are
 * not caught here and propagate to the caller.
 */
fun <T> CacheResult.toResult(deserialize: (String) -> T): Result<T> = when (this) {
    is CacheResult.Hit -> Result.success(deserialize(body))
    is CacheResult.Fresh -> Result.success(deserialize(body))
    is CacheResult.NotModified -> Result.success(deserialize(body))
    // Stale data served silently.
    is CacheResult.ErrorWithStale -> Result.success(deserialize(body))
    is CacheResult.Error -> Result.failure(ApiException.fromHttpError(code, message))
    is CacheResult.Unauthorized -> Result.failure(UnauthorizedException())
}
