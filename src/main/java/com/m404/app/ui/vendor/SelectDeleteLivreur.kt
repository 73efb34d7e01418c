/*
 * Marks a livreur as pending deletion by storing its id in shared state, without deleting anything
 * here.
 */
package com.m404.app.ui.vendor

import androidx.compose.runtime.MutableState
import com.m404.shared.model.VendorLivreurDto

internal class SelectDeleteLivreur(private val livreur: VendorLivreurDto, private val deleteId: MutableState<String?>) : () -> Unit {
    override operator fun invoke() {
        deleteId.value = livreur.id
    }
}
