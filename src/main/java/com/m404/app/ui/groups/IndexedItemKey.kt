/*
 * Adapts a two-argument key function into an index-only lambda by fetching the member at that
 * index.
 */
package com.m404.app.ui.groups

import com.m404.shared.model.ThreadMemberDto

internal class IndexedItemKey(
    private val key: (index: Int, ThreadMemberDto) -> Any?,
    private val items: List<ThreadMemberDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
