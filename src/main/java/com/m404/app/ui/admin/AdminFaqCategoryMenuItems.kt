/*
 * Lists each existing category as a menu item inside the category dropdown; clicking one writes
 * that text into the form's category and then collapses the menu through the view model.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Renders the [DropdownMenuItem] options for [AdminFaqCategoryField]'s
 * dropdown. Picking an item sets the category and closes the menu.
 */
@Composable
fun ColumnScope.AdminFaqCategoryMenuItems(
    state: State<AdminFaqFormViewModel.FormState>,
    model: AdminFaqFormViewModel,
) {
    // Items follow the order of existingCategories, so duplicate entries show up as duplicate
    // rows.
    state.value.existingCategories.forEach { existing ->
        val chooseCategory = remember(model, existing) {
            {
                model.setCategory(existing)
                model.setCategoryExpanded(false)
            }
        }
        DropdownMenuItem(
            text = { Text(existing) },
            onClick = chooseCategory,
        )
    }
}
