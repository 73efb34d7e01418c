/*
 * Floating button that opens the same form sheet that EditLivreurAction uses, but for creating a
 * livreur.
 */
package com.m404.app.ui.vendor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.m404.shared.model.VendorLivreurDto

/**
 * Extended FAB to add a new livreur.
 */
internal class VendorLivreurListFab(private val resetFormFields: () -> Unit, private val editingLivreur: MutableState<VendorLivreurDto?>, private val showFormSheet: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        ExtendedFloatingActionButton(
            text = { Text("Add livreur") },
            icon = { Icon(Icons.Default.Add, null) },
            onClick = {
                editingLivreur.value = null
                resetFormFields()
                showFormSheet.value = true
            },
        )
    }
}
