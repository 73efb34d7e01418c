package com.m404.app.data.local

/** Whether the messaging screen downloads media attachments automatically. */
enum class MediaAutoDownload(val key: String) {
    NEVER("never"), ALWAYS("always");
    companion object {
        /**
         * Any unrecognized stored key resolves to ALWAYS, not NEVER.
         */
        fun fromKey(key: String) = entries.firstOrNull { it.key == key } ?: ALWAYS
    }
}
