/*
 * Renders two tabs bound to a shared PagerState. Each tab shows as selected when the pager's
 * current page matches its index, and clicking it scrolls the pager to that page with an
 * animation.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Две вкладки каталога; нажатие на вкладку прокручивает пейджер на её страницу.
internal class CatalogTabs(
    private val pagerState: PagerState,
    private val coroutineScope: CoroutineScope,
) {
    @Composable
    fun Content() {
        // animateScrollToPage suspends, so each click launches it in the supplied scope; indices 0
        // and 1 are fixed, so the pager needs at least two pages in this order.
        Tab(
            selected = pagerState.currentPage == 0,
            onClick = { coroutineScope.launch { pagerState.animateScrollToPage(0) } },
            text = { Text("Магазины") },
        )
        Tab(
            selected = pagerState.currentPage == 1,
            onClick = { coroutineScope.launch { pagerState.animateScrollToPage(1) } },
            text = { Text("Категории") },
        )
    }
}
