package com.m404.app.ui.messaging

import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/** Default content type for pattern list items: none. */
object PatternSelectorNullContentType : (BackgroundPattern) -> Nothing? {
    /**
     * Returns null for every pattern, so all list items share one content type.
     */
    override fun invoke(item: BackgroundPattern): Nothing? = null
}
