/*
 * Suspending bridge that passes the livreur's id and the requested active state to the view model.
 */
package com.m404.app.ui.vendor

import com.m404.shared.model.VendorLivreurDto

internal suspend fun toggleLivreurActive(viewModel: VendorLivreurListViewModel, livreur: VendorLivreurDto, active: Boolean) {
    viewModel.toggleActive(
        livreur.id,
        active,
    )
}
