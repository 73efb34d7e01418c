/*
 * Builds the create-or-edit form for a courier and the delete helper used by the courier list.
 * Most field values and their setters come from the caller, while the password, the validation
 * error and the saving flag live here. The button validates, calls LivreurApi on the given scope,
 * and on success closes the sheet and reloads the list through the model. deleteLivreur goes
 * through the model instead and reports the outcome by toast.
 */
package com.m404.app.ui.vendor

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.data.api.LivreurApi
import com.m404.shared.model.VendorLivreurDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The sheet's form: creates a courier account (username, password, display name, phone) or, when
 * editing, changes its display name, phone and, if one is typed, its password. The display name is
 * required either way.
 */
@Composable
internal fun VendorLivreurFormContent(
    isEditing: Boolean,
    context: Context,
    scope: CoroutineScope,
    api: LivreurApi,
    model: VendorLivreurListViewModel,
    email: String,
    onEmailChange: (String) -> Unit,
    displayName: String,
    onDisplayNameChange: (String) -> Unit,
    vehicle: String,
    onVehicleChange: (String) -> Unit,
    phone: String,
    onPhoneChange: (String) -> Unit,
    isActive: Boolean,
    onIsActiveChange: (Boolean) -> Unit,
    editingLivreur: VendorLivreurDto?,
    onResetFields: () -> Unit,
    onShowFormSheet: (Boolean) -> Unit,
) {
    // Kept only in this composition: onResetFields does not clear it, so it empties only when the
    // form leaves composition.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    // Messages are read here because stringResource is composable and cannot be called inside the
    // click handler.
    val required = stringResource(R.string.vendor_livreur_form_required_fields)
    val nameRequired = stringResource(R.string.vendor_livreur_form_display_name_required)

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(if (isEditing) R.string.vendor_livreur_form_edit_title else R.string.vendor_livreur_form_create_title),
            style = MaterialTheme.typography.titleLarge,
        )
        // The username field, backed by email, appears only when creating; an existing account's
        // username cannot be changed here.
        if (!isEditing) {
            OutlinedTextField(email, onEmailChange, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.vendor_livreur_form_username)) })
        }
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            label = { Text(stringResource(if (isEditing) R.string.vendor_livreur_form_password_edit else R.string.vendor_livreur_form_password)) })
        OutlinedTextField(displayName, onDisplayNameChange, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.vendor_livreur_form_display_name)) })
        OutlinedTextField(phone, onPhoneChange, Modifier.fillMaxWidth(), singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            label = { Text(stringResource(R.string.vendor_livreur_form_phone)) })
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The click reads the fields of this composition: a stored function would keep the first ones.
        Button(onClick = {
            error = when {
                // The display name is checked first. Editing with a blank name gives the name
                // message, and creating as "Ana" with a blank password gives the required-fields
                // message.
                displayName.isBlank() -> nameRequired
                !isEditing && (email.isBlank() || password.isBlank()) -> required
                else -> null
            }
            if (error != null) return@Button
            saving = true
            scope.launch {
                // The request is chosen by whether editingLivreur is non-null, while the titles
                // and toasts follow isEditing. On update, a blank password is sent as null and the
                // phone as its trimmed text, even when empty. On create, a blank phone becomes
                // null and the password is sent as typed.
                val result = if (editingLivreur != null) {
                    api.updateVendorLivreur(editingLivreur.id, displayName.trim(), password.ifBlank { null }, phone.trim())
                } else {
                    api.createVendorLivreur(email.trim(), password, displayName.trim(), phone.trim().ifBlank { null })
                }
                // Saving is cleared as soon as the call returns, before success or failure is
                // handled, so the button is enabled again in both cases.
                saving = false
                // On failure, the exception's message becomes the error, and a null message shows
                // nothing. On success, the fields are reset, the sheet is closed and the list is
                // reloaded.
                result.fold(
                    onSuccess = {
                        Toast.makeText(context, if (isEditing) R.string.vendor_livreur_form_updated else R.string.vendor_livreur_form_created,
                            Toast.LENGTH_SHORT).show()
                        onResetFields()
                        onShowFormSheet(false)
                        model.load()
                    },
                    onFailure = { error = it.message },
                )
            }
        }, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(if (isEditing) R.string.save else R.string.vendor_livreur_form_create_button))
        }
    }
}

/** Deletes a courier through the list's model and says whether it worked. */
internal suspend fun deleteLivreur(viewModel: VendorLivreurListViewModel, id: String, context: Context) {
    // The outcome comes from the model's Result: success toasts the deleted message, and failure
    // toasts the exception's message.
    viewModel.deleteLivreur(id).fold(
        onSuccess = { Toast.makeText(context, R.string.vendor_livreur_deleted, Toast.LENGTH_SHORT).show() },
        onFailure = { Toast.makeText(context, it.message, Toast.LENGTH_SHORT).show() },
    )
}
