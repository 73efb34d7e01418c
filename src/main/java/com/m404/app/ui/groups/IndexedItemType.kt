package com.m404.app.ui.groups

import com.m404.shared.model.ThreadMemberDto

internal class IndexedItemType(
    private val items: List<ThreadMemberDto>
) : (Int) -> Any? {
    /**
     * Returning null for every index puts all rows in one shared content type.
     */
    override fun invoke(index: Int): Any? {
        // Items have no content type; the lookup still checks the index.
        items[index]
        return null
    }
}
