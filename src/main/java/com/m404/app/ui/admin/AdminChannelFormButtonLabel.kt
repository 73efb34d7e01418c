/*
 * Renders the inside of the form's submit button from one Form state snapshot, showing a progress
 * spinner while a submit is running and a create or save label otherwise.
 */
package com.m404.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R

// AdminChannelFormButtonLabel — содержимое submit-кнопки: spinner, пока идёт отправка,
// иначе текст "Сохранить" (edit) / "Создать" (create).
internal class AdminChannelFormButtonLabel(
    private val state: AdminChannelFormViewModel.UiState.Form,
) {
    @Composable
    fun RowScope.Content() {
        if (state.isSubmitting) {
            // The spinner is kept small with a thin stroke so it fits in place of the label, and
            // it is drawn in onPrimary to contrast with the button's primary fill.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            // In edit mode the label is the save string; in create mode it is the create string.
            val label = if (state.isEdit) R.string.save else R.string.admin_channel_form_create
            Text(stringResource(label))
        }
    }
}
