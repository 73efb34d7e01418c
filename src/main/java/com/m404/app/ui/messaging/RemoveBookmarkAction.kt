/*
 * Wraps one bookmark and a view model as a no-argument callback; invoking it asks the view model
 * to remove that bookmark by its id.
 */
package com.m404.app.ui.messaging

import com.m404.shared.model.BookmarkDto

internal class RemoveBookmarkAction(
    private val viewModel: UnifiedListViewModel,
    private val bookmark: BookmarkDto
) : Function0<Unit> {
    override fun invoke() {
        removeBookmark()
    }

    fun removeBookmark() {
        viewModel.removeBookmark(bookmark.id)
    }
}
