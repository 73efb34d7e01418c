/*
 * Emits one lazy list entry per dispute message, each wrapped in AnimatedListItem along with its
 * position.
 */
package com.m404.app.ui.disputes

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.DisputeMessageDto

internal fun LazyListScope.IndexedMessageItem(
    items: List<DisputeMessageDto>,
    key: (Int, DisputeMessageDto) -> Any,
) {
    // The key supplied by the caller gives each row a stable identity across recompositions and
    // list changes.
    itemsIndexed(items, key = key) { index, item ->
        AnimatedListItem(index = index) {
            DisputeMessageItem(item)
        }
    }
}
