/*
 * Connects the express filter bottom sheet to the view model. The sheet gets its options and
 * current selections from the content state, and applying passes the new sort and category to
 * applyFilters. Both apply and dismiss launch a coroutine that hides the sheet and then clears the
 * shared showFilters flag.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.FilterSheetContent(
    contentState: ExpressProductsViewModel.UiState.Content,
    viewModel: ExpressProductsViewModel,
    scope: CoroutineScope,
    sheetState: SheetState,
    showFilters: MutableState<Boolean>,
    ) {
    // contentState — только для чтения опций сортировки/категорий.
    ExpressFilterBottomSheet(
        sortOptions = contentState.sortOptions,
        categories = contentState.categories,
        currentSort = contentState.currentSort,
        currentCategoryId = contentState.currentCategoryId,
        onApply = { newSort, newCategoryId ->
            viewModel.applyFilters(newSort, newCategoryId)
            scope.launch {
                // hide suspends until the sheet's hide animation ends, so the flag turns false
                // only after that.
                sheetState.hide()
                showFilters.value = false
            }
        },
        onDismiss = {
            scope.launch {
                sheetState.hide()
                showFilters.value = false
            }
        },
        )
}
