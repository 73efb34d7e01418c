package com.m404.app.ui.messaging

// Yields null for every item
object MixedListDefaultKey : (Any?) -> Void? {
    /**
     * Void has no instances, so null is the only possible result.
     */
    override fun invoke(item: Any?): Void? = null
}
