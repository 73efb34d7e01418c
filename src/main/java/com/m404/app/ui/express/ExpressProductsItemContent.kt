/*
 * Draws the header of the express products grid from a Content state. It shows a count of
 * available products, then a row of removable filter chips when the sort or category differs from
 * the defaults. Each chip's click calls applyFilters with only its own part reset, and the clear
 * button hands the full reset to the view model. The flatCategories list only supplies names for
 * category ids.
 */
package com.m404.app.ui.express

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.ui.express.ExpressProductsViewModel.UiState
import com.m404.shared.model.CategoryTreeItem

/**
 * Keeps the state, the view model and the category list so the content function can read them when
 * it is called.
 */
internal class ExpressProductsItemContent(
    private val state: UiState,
    private val viewModel: ExpressProductsViewModel,
    private val flatCategories: List<CategoryTreeItem>
) {

    /**
     * Declared on LazyGridItemScope so it can only be called from inside a lazy grid item.
     */
    @Composable
    fun LazyGridItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth()
        ) {
            // The cast throws if state is any other UiState, so this must only be shown for
            // Content.
            val content = state as UiState.Content

            // When the total is zero, the count line is left out.
            if (content.pagination.total > 0) {
                // Both words take an s only above one, so 1 gives "1 produit express disponible"
                // and 3 gives "3 produits express disponibles".
                Text(
                    text = "${content.pagination.total} produit${if (content.pagination.total > 1) "s" else ""} express disponible${if (content.pagination.total > 1) "s" else ""}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }

            // Active filter chips are only shown when something differs from the defaults
            val hasFilters = content.currentSort != "popular" || content.currentCategoryId != null
            // The row appears with a non-default sort, a chosen category, or both.
            if (hasFilters) {
                // Horizontal scrolling keeps all chips and the clear button reachable on narrow
                // screens.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (content.currentSort != "popular") {
                        // If no sort option matches the current value, the raw sort value is shown
                        // as the label.
                        val sortLabel =
                            content.sortOptions.find { it.value == content.currentSort }?.label
                                ?: content.currentSort
                        // Removing this chip resets the sort to "popular" and keeps the current
                        // category.
                        FilterChip(
                            selected = true,
                            onClick = {
                                viewModel.applyFilters(
                                    "popular",
                                    content.currentCategoryId
                                )
                            },
                            label = { Text(sortLabel) },
                            trailingIcon = {
                                Icon(Icons.Default.Close, null, Modifier.size(14.dp))
                            }
                        )
                    }

                    // This chip appears only when a category is chosen, and shows "Catégorie" if
                    // the id is not found in flatCategories.
                    content.currentCategoryId?.let { catId ->
                        val catName =
                            flatCategories.find { it.id == catId }?.name ?: "Catégorie"
                        // Removing this chip clears the category and keeps the current sort.
                        FilterChip(
                            selected = true,
                            onClick = {
                                viewModel.applyFilters(content.currentSort, null)
                            },
                            label = { Text(catName) },
                            trailingIcon = {
                                Icon(Icons.Default.Close, null, Modifier.size(14.dp))
                            }
                        )
                    }

                    // Resetting both filters is left to the view model's clearFilters.
                    TextButton(onClick = { viewModel.clearFilters() }) {
                        Text("Tout effacer", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
