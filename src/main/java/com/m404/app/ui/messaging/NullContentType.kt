package com.m404.app.ui.messaging

// Default content type for list items: every item shares the same (null) type.
internal object NullContentType : (DisplayMessage) -> Any? {
    /**
     * One shared null type lets Compose reuse any item slot for any message.
     */
    override fun invoke(item: DisplayMessage) = null
}
