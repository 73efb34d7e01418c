package com.m404.app.ui.admin

import kotlin.jvm.internal.Lambda

// Maps an index to the item key computed from the index and the item at that position
public final class AdminLogsItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {

    public override fun invoke(i: Int): Any? {
        // Throws IndexOutOfBoundsException if i is outside items, before key runs.
        return key.invoke(i, items.get(i))
    }
}
