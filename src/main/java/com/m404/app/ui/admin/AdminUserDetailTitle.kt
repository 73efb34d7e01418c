/*
 * Shows the viewed user's username as a title, or a fallback string resource when the state is not
 * Content or has no username.
 */
package com.m404.app.ui.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.m404.app.R

internal class AdminUserDetailTitle(
    private val stateDelegate: State<AdminUserDetailViewModel.UiState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading through the State delegate inside composition makes the title recompose whenever
        // the state changes.
        val state by stateDelegate
        Text(
            (state as? AdminUserDetailViewModel.UiState.Content)?.data?.user?.username
                ?: stringResource(R.string.admin_user_detail_title_fallback)
        )
    }
}
