/*
 * Click handler that loads an existing livreur into the shared form state and opens the form sheet
 * for editing.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.MutableState
import com.m404.shared.model.VendorLivreurDto

/**
 * Opens the form sheet prefilled with the given livreur for editing.
 */
internal class EditLivreurAction(private val livreur: VendorLivreurDto, private val resetFormFields: () -> Unit, private val editingLivreur: MutableState<VendorLivreurDto?>, private val displayName: MutableState<String>, private val phone: MutableState<String>, private val showFormSheet: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        editingLivreur.value = livreur
        // The reset runs before the name and phone are filled in, so those two values override
        // anything it writes.
        resetFormFields()
        displayName.value = livreur.displayName
        // A livreur with no phone gets an empty field.
        phone.value = livreur.phone ?: ""
        showFormSheet.value = true
    }
}
