/*
 * Renders one promo card by looking up this promo's id in the shared expanded, stats and
 * loading-stats holders. It sends the card's stats and delete taps to the view model and its edit
 * tap to the callback.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.m404.shared.model.VendorPromoDto
import com.m404.shared.model.VendorPromoStatsDto

internal class PromoCardContent(
    private val promo: VendorPromoDto,
    private val viewModel: VendorPromoListViewModel,
    private val onEditPromo: (String) -> Unit,
    private val expandedPromos: State<Set<String>>,
    private val promoStats: State<Map<String, VendorPromoStatsDto?>>,
    private val loadingStats: State<Set<String>>,
) {
    @Composable
    operator fun invoke() {
        // Reading each holder's value during composition subscribes this card, so changes to any
        // of the three recompose it.
        val isExpanded = promo.id in expandedPromos.value
        // An id with no entry gives null, the same as a stored null.
        val stats = promoStats.value[promo.id]
        val isLoadingStats = promo.id in loadingStats.value
        PromoCard(
            promo = promo,
            isExpanded = isExpanded,
            stats = stats,
            isLoadingStats = isLoadingStats,
            onStatsClick = { viewModel.toggleStats(promo.id) },
            onEditClick = { onEditPromo(promo.id) },
            onDeleteClick = { viewModel.deletePromoCode(promo.id) },
        )
    }
}
