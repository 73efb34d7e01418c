package com.m404.app.ui.messaging

import kotlin.jvm.internal.Lambda

// Default content type for bookmark list items: none.
object BookmarkItemNullLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * Ignores the item, so every item shares one null content type.
     */
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
