/*
 * Shows a vendor's livreurs as a column of cards, one for each entry in the Content UI state. The
 * public entry takes plain values with setter callbacks. It wraps each pair in HoistedState so it
 * can be passed on as a MutableState. It then hands them, with padding, model and scope, to
 * VendorLivreurListAnimatedContent, and invokes the result with this AnimatedContentScope and the
 * state.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.m404.app.ui.components.AnimatedListItem
import com.m404.shared.model.VendorLivreurDto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun VendorLivreurListRefreshContent(
    state: VendorLivreurListViewModel.UiState,
    scope: CoroutineScope,
    viewModel: VendorLivreurListViewModel,
    resetFormFields: () -> Unit,
    editingLivreur: MutableState<com.m404.shared.model.VendorLivreurDto?>,
    displayName: MutableState<String>,
    phone: MutableState<String>,
    showFormSheet: MutableState<Boolean>,
    deleteId: MutableState<String?>,
) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Only Content carries livreurs, and any other state fails this cast, so callers must pass
        // Content.
        val livreurs = (state as VendorLivreurListViewModel.UiState.Content).livreurs
        // Items are keyed by livreur id, so ids must be unique within the list, because Compose
        // rejects duplicate keys.
        items(
            livreurs.size,
            key = { index -> livreurs[index].id },
        ) { index ->
            val livreur = livreurs[index]
            AnimatedListItem(index = index) {
                Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)),
            ) {
                // Every card gets the same shared state holders, so an edit or delete started from
                // any card writes to the same screen-level values.
                VendorLivreurCardContent(
                    livreur = livreur,
                    scope = scope,
                    viewModel = viewModel,
                    resetFormFields = resetFormFields,
                    editingLivreur = editingLivreur,
                    displayName = displayName,
                    phone = phone,
                    showFormSheet = showFormSheet,
                    deleteId = deleteId,
                )
            }
            } // end AnimatedListItem
        }
    }
}

/** A screen-held value and its setter, handed to the list as the MutableState it writes to. */
private class HoistedState<T>(private val current: T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * Reads return the value captured when the wrapper was built. Writes go only to the setter and
     * leave current unchanged, so a read right after a write still sees the old value until a new
     * wrapper is built.
     */
    override var value: T
        get() = current
        set(v) = set(v)
    override fun component1(): T = current
    /**
     * Destructuring gives the captured value and the setter itself.
     */
    override fun component2(): (T) -> Unit = set
}

/**
 * The list for one UI state, with the screen's form and delete state passed as values and setters.
 */
@Composable
fun androidx.compose.animation.AnimatedContentScope.VendorLivreurListContent(
    padding: PaddingValues,
    state: VendorLivreurListViewModel.UiState,
    model: VendorLivreurListViewModel,
    scope: CoroutineScope,
    onResetFields: () -> Unit,
    editingLivreur: VendorLivreurDto?,
    onSetEditing: (VendorLivreurDto?) -> Unit,
    displayName: String,
    onSetDisplayName: (String) -> Unit,
    phone: String,
    onSetPhone: (String) -> Unit,
    onShowFormSheet: (Boolean) -> Unit,
    onDeleteConfirm: (String?) -> Unit,
) {
    // The form-sheet flag is wrapped as false and the delete id as null, so reads of those two
    // always return those values. Only writes reach onShowFormSheet and onDeleteConfirm.
    VendorLivreurListAnimatedContent(
        padding, model, scope, onResetFields, HoistedState(editingLivreur, onSetEditing),
        HoistedState(displayName, onSetDisplayName), HoistedState(phone, onSetPhone),
        HoistedState(false, onShowFormSheet), HoistedState(null, onDeleteConfirm),
    ).invoke(this, state)
}
