package com.m404.shared.cache

/**
 * Controls how long a cached entry is considered fresh before revalidation is needed.
 */
enum class CacheTier(val ttlMs: Long) {
    /** Fresh for a day. */
    STATIC(ttlMs = 24 * 60 * 60 * 1_000L),

    /** Fresh for an hour. */
    LONG(ttlMs = 60 * 60 * 1_000L),

    /** Fresh for 15 minutes. */
    MEDIUM(ttlMs = 15 * 60 * 1_000L),

    /** Fresh for 5 minutes. */
    SHORT(ttlMs = 5 * 60 * 1_000L),

    /** Always revalidate. */
    NONE(ttlMs = 0L),
}
