/*
 * Renders the user info section as a lazy list item, passing it the whole detail data of a
 * captured state.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class UserInfoItem(
    private val state: AdminUserDetailViewModel.UiState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Throws unless the state is Content.
        UserInfoSection((state as AdminUserDetailViewModel.UiState.Content).data)
    }
}
