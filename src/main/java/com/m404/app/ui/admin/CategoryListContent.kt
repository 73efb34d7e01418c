/*
 * Renders the admin category list as a lazy column: a small header with the count, then one
 * animated card per category. The class keeps the screen's UI state, an edit callback that takes a
 * category id, and a shared mutable slot for the category picked for deletion. Both casts to
 * UiState.Content mean invoke may only be called while the state is Content, or they throw
 * ClassCastException.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.AdminCategoryDto

class CategoryListContent(
    private val state: AdminCategoriesViewModel.UiState,
    private val onEditCategory: (Int) -> Unit,
    private val categoryToDelete: MutableState<AdminCategoryDto?>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The header is a separate first item, so with three categories the column has four
            // items: the count text and three cards.
            item {
                Text(
                    text =
                        stringResource(
                            R.string.admin_categories_count,
                            (state as AdminCategoriesViewModel.UiState.Content).categories.size,
                        ),
                    modifier = Modifier.padding(bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Each item is keyed by category id, so a card keeps its state and animation when the
            // list changes. Duplicate ids would make LazyColumn throw.
            itemsIndexed(
                items = (state as AdminCategoriesViewModel.UiState.Content).categories,
                key = { _, cat -> cat.id },
            ) { index, dto ->
                AnimatedListItem(index = index) {
                    // Remembering the lambda, keyed on the callback and dto, keeps the same
                    // instance across recompositions, so CategoryCard is not handed a new onEdit
                    // each time.
                    val onEdit = remember(onEditCategory, dto) { { onEditCategory(dto.id) } }
                    // Delete removes nothing here. It only stores the dto in categoryToDelete.
                    val onDelete = remember(dto) { { categoryToDelete.value = dto } }

                    CategoryCard(dto = dto, onEdit = onEdit, onDelete = onDelete)
                }
            }
        }
    }
}
