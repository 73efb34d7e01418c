/*
 * Connects the filter sheet to the view model. On apply it unpacks ProductFilterParams field by
 * field into applyFilters, then closes the sheet. Dismissing runs the same close sequence without
 * applying. showFilters is state owned by the caller, and clearing it is how the caller learns the
 * sheet is gone.
 */
package com.m404.app.ui.products

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.m404.shared.model.ProductFilterParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bottom-sheet content for [ProductListScreen]: renders [FilterBottomSheet], applies the chosen
 * filters, and on apply or dismiss hides the sheet and clears the `showFilters` flag.
 */
class ProductListBottomSheet(
    private val contentState: ProductListViewModel.UiState.Content,
    private val viewModel: ProductListViewModel,
    private val scope: CoroutineScope,
    private val sheetState: SheetState,
    private val showFilters: MutableState<Boolean>,
) {

    /**
     * Filters and the current selection come from the Content snapshot passed at construction, not
     * from a fresh read of the view model.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            // Both callbacks are remembered, so FilterBottomSheet keeps stable lambda instances
            // across recompositions.
            FilterBottomSheet(
                filters = contentState.filters,
                current = contentState.activeFilters,
                hasExpressLocation = contentState.hasExpressLocation,
                onApply = remember(viewModel, scope, sheetState) {
                    { params: ProductFilterParams ->
                        viewModel.applyFilters(
                            priceMin = params.priceMin, priceMax = params.priceMax,
                            shipsFrom = params.shipsFrom, type = params.type,
                            sort = params.sort, expressOnly = params.expressOnly,
                            categoryId = params.categoryId,
                        )
                        // applyFilters has already run synchronously by this point; hide()
                        // suspends until the sheet animation finishes, so showFilters becomes
                        // false only after the sheet is hidden, and if that coroutine is cancelled
                        // first the flag stays true.
                        scope.launch { sheetState.hide(); showFilters.value = false }
                    }
                },
                onDismiss = remember(scope, sheetState) {
                    { scope.launch { sheetState.hide(); showFilters.value = false } }
                },
            )
    }
}
