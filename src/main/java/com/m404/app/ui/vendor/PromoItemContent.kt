/*
 * Emits one lazy-list row per promo, wraps each in AnimatedListItem with its position, and renders
 * it with PromoListItemDetail. The expansion, stats and loading states are passed as State
 * holders, not plain values, so each row reads the current value itself.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.State
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.VendorPromoDto
import com.m404.shared.model.VendorPromoStatsDto

internal fun LazyListScope.promoItemContent(
    items: List<VendorPromoDto>,
    viewModel: VendorPromoListViewModel,
    onEditPromo: (promoId: String) -> Unit,
    expandedPromos: State<Set<String>>,
    promoStats: State<Map<String, VendorPromoStatsDto?>>,
    loadingStats: State<Set<String>>,
) {
    // No key is given to itemsIndexed, so rows are tracked by position, and the index passed to
    // AnimatedListItem follows the list order.
    itemsIndexed(items) { index, item ->
        AnimatedListItem(index) {
            PromoListItemDetail(
                item,
                viewModel,
                onEditPromo,
                expandedPromos,
                promoStats,
                loadingStats,
            )
        }
    }
}
