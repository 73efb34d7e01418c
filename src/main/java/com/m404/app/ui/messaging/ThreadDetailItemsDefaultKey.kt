package com.m404.app.ui.messaging

/** Default content type for thread items: every message shares a null content type. */
private object ThreadDetailItemsDefaultKey : (DisplayMessage) -> Any? {
    /**
     * Null for every message means no item is told apart by type.
     */
    override fun invoke(item: DisplayMessage): Any? = null
}
