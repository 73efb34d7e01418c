/*
 * Builds the submit button's inner row: while the form state reports saving, a small progress
 * spinner and a gap come before the label, which reads update or create depending on whether an
 * item id is present.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

/**
 * Called within a RowScope, so the spinner, the spacer and the label are laid out side by side.
 */
@Composable
fun RowScope.AdminFaqSubmitButtonContent(
    itemId: String?,
    state: State<AdminFaqFormViewModel.FormState>,
) {
    if (state.value.isSaving) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
    }
    // An existing item is updated; otherwise a new one is created.
    val labelKey = if (itemId != null) R.string.admin_faq_form_update else R.string.admin_faq_form_create_button
    Text(text = stringResource(labelKey))
}
