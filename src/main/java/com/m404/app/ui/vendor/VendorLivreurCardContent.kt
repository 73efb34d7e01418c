/*
 * Draws one courier row in the vendor's courier list and wires its controls to state owned by the
 * caller. The active switch goes through a remembered toggle handler, and the edit and delete
 * buttons go through action builders that receive the shared form and deletion state holders.
 */
package com.m404.app.ui.vendor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.shared.model.VendorLivreurDto
import kotlinx.coroutines.CoroutineScope

/**
 * One courier's card: name, username, phone and running deliveries, its active switch, and the
 * edit and delete actions.
 */
@Composable
internal fun VendorLivreurCardContent(
    livreur: VendorLivreurDto,
    scope: CoroutineScope,
    viewModel: VendorLivreurListViewModel,
    resetFormFields: () -> Unit,
    editingLivreur: MutableState<VendorLivreurDto?>,
    displayName: MutableState<String>,
    phone: MutableState<String>,
    showFormSheet: MutableState<Boolean>,
    deleteId: MutableState<String?>,
) {
    // Remembered per courier value, so the handler is rebuilt only when a different livreur is
    // passed in.
    val onToggle = remember(livreur) { LivreurActiveToggle(scope, viewModel, livreur) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(livreur.displayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The username is shown with a leading @, so "ana" becomes "@ana".
                Text("@" + livreur.username, style = MaterialTheme.typography.bodySmall)
            }
            // The switch shows livreur.isActive directly, so it only changes position when the
            // caller supplies an updated livreur.
            Switch(checked = livreur.isActive, onCheckedChange = onToggle)
        }
        // The phone line is omitted when the courier has no phone.
        livreur.phone?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Text(
            stringResource(R.string.vendor_livreur_active_deliveries, livreur.activeDeliveriesCount),
            style = MaterialTheme.typography.bodySmall,
        )
        // Both buttons sit at the row's end; the card itself writes none of the passed
        // MutableState holders and only hands them to the action builders.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(EditLivreurAction(livreur, resetFormFields, editingLivreur, displayName, phone, showFormSheet)) {
                Text(stringResource(R.string.edit))
            }
            TextButton(SelectDeleteLivreur(livreur, deleteId)) {
                Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
