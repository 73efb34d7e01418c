/*
 * Switch callback that starts the view model's active-state change for one livreur in the given
 * scope, so the UI callback itself never suspends.
 */
package com.m404.app.ui.vendor

import com.m404.shared.model.VendorLivreurDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LivreurActiveToggle(private val scope: CoroutineScope, private val viewModel: VendorLivreurListViewModel, private val livreur: VendorLivreurDto) : (Boolean) -> Unit {
    override operator fun invoke(active: Boolean) {
        scope.launch { toggleLivreurActive(viewModel, livreur, active) }
    }
}
