/*
 * Draws three tabs tied to a shared pager state, one each for pages 0, 1 and 2. A tab is marked
 * selected when the pager's current page equals its index, and a click starts an animated scroll
 * to that page in the supplied coroutine scope.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.m404.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class VendorAccountingTabs(
    private val pagerState: PagerState,
    private val coroutineScope: CoroutineScope
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading currentPage here makes the tab row recompose when the pager's page changes, so
        // the highlight follows swipes as well as clicks.
        val isSelected = pagerState.currentPage == 0
        // animateScrollToPage is a suspend function, so the click handler has to launch it in the
        // coroutine scope rather than call it directly.
        val people: () -> Unit = { coroutineScope.launch { pagerState.animateScrollToPage(0) } }
        Tab(
            selected = isSelected,
            onClick = people,
            text = { Text(stringResource(R.string.vendor_accounting_tab_overview)) }
        )
        val isSelected1 = pagerState.currentPage == 1
        val menu: () -> Unit = { coroutineScope.launch { pagerState.animateScrollToPage(1) } }
        Tab(
            selected = isSelected1,
            onClick = menu,
            text = { Text(stringResource(R.string.vendor_accounting_tab_escrows)) }
        )
        val isSelected2 = pagerState.currentPage == 2
        val food_nutrition: () -> Unit = { coroutineScope.launch { pagerState.animateScrollToPage(2) } }
        Tab(
            selected = isSelected2,
            onClick = food_nutrition,
            text = { Text(stringResource(R.string.vendor_accounting_tab_ledger)) }
        )
    }
}
