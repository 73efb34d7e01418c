package com.m404.app.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.m404.app.R

/**
 * Category input: editable [OutlinedTextField] (allows free-text new
 * categories) wrapped in an [ExposedDropdownMenuBoxScope.ExposedDropdownMenu]
 * that lists existing categories the admin can pick to reuse.
 */
@Composable
fun ExposedDropdownMenuBoxScope.AdminFaqCategoryField(
    state: State<AdminFaqFormViewModel.FormState>,
    model: AdminFaqFormViewModel,
) {
    // Typing writes straight to the model, so any free text becomes the category; menuAnchor
    // positions the dropdown under this field.
    OutlinedTextField(
        value = state.value.category,
        onValueChange = model::setCategory,
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(),
        label = { Text(stringResource(R.string.admin_faq_form_category)) },
        singleLine = true,
    )
    // The dropdown is only offered when there are categories to reuse.
    if (state.value.existingCategories.isNotEmpty()) {
        // Remembered per model so each recomposition passes the same lambda; outside taps or back
        // collapse the menu without changing the category.
        val dismiss = remember(model) { { model.setCategoryExpanded(false) } }
        ExposedDropdownMenu(
            expanded = state.value.categoryExpanded,
            onDismissRequest = dismiss,
        ) {
            AdminFaqCategoryMenuItems(state, model)
        }
    }
}
