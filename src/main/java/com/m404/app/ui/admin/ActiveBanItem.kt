/*
 * Renders the active-ban alert as a lazy list item from a state captured at construction, not read
 * during composition.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.m404.shared.model.AdminBanDto

internal class ActiveBanItem(
    private val activeBan: AdminBanDto,
    private val state: AdminUserDetailViewModel.UiState,
    private val viewModel: AdminUserDetailViewModel,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Requires a Content state, or the cast throws; the busy flag and the unban callback go
        // straight to the alert.
        ActiveBanAlert(activeBan, (state as AdminUserDetailViewModel.UiState.Content).isActioning, viewModel::unbanUser)
    }
}
