package com.m404.app.ui.admin

import kotlin.jvm.internal.Lambda

// Content type is always null; the lookup only checks that the index is in range
public final class AdminLogsItemContentTypeLambda(
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {

    public override fun invoke(i: Int): Any? {
        // Throws IndexOutOfBoundsException for an out-of-range index, like the key lookup.
        items.get(i)
        return null
    }
}
