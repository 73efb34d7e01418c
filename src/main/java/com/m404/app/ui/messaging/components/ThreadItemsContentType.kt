/*
 * Reports a null content type for every row; items[p1] only bounds-checks the index.
 */
package com.m404.app.ui.messaging.components

import com.m404.shared.model.ThreadDto

class ThreadItemsContentType(
    private val items: List<ThreadDto>,
) : (Int) -> Any? {
    override fun invoke(p1: Int) = items[p1].let { null }
}
