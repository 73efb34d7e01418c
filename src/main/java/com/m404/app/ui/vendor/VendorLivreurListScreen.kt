/*
 * Shows a vendor's list of livreurs and lets the user add, edit or delete entries and open help.
 * The screen keeps every dialog, sheet and form value in local remembered state and hands each one
 * down as a value plus setter pair. That way VendorLivreurListContent and VendorLivreurFormContent
 * read and change the same fields. The view model's state flow drives the list. Deletion passes
 * through a confirmation dialog before deleteLivreur runs in a coroutine.
 */
package com.m404.app.ui.vendor

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.data.api.LivreurApi
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.shared.model.VendorLivreurDto
import kotlinx.coroutines.launch

/**
 * When no view model is passed, viewModel() supplies one scoped to the current
 * ViewModelStoreOwner, so it survives recomposition and configuration changes.
 */
@Composable
fun VendorLivreurListScreen(
    onBack: () -> Unit,
    viewModel: VendorLivreurListViewModel = viewModel(),
) {
    val context = LocalContext.current
    // collectAsState recomposes the screen each time the view model emits a new state.
    val state by viewModel.state.collectAsState()
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // A non-null id both shows the confirmation dialog and names the entry to delete.
    var deleteId by remember { mutableStateOf<String?>(null) }
    var showHelp by remember { mutableStateOf(false) }
    var showFormSheet by remember { mutableStateOf(false) }
    // Null means the sheet is in add mode, and the form's isEditing flag is derived from it.
    var editingLivreur by remember { mutableStateOf<VendorLivreurDto?>(null) }
    // With skipPartiallyExpanded set, the sheet opens straight to full height and never rests half
    // open.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // remember keeps a single LivreurApi across recompositions instead of building a new one on
    // every recomposition.
    val api = remember { LivreurApi(MarketplaceApp.instance.httpClient) }

    // Form fields
    var email by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var vehicle by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var isActive by remember { mutableStateOf(false) }

    // Only the five form fields are cleared here; editingLivreur is left alone, so callers that
    // need add mode must also null it.
    val resetFields = {
        email = ""; displayName = ""; vehicle = ""; phone = ""; isActive = false
    }

    // Confirming sets deleteId to null before launching, so the dialog closes at once while the id
    // captured by let stays available to the coroutine.
    deleteId?.let { id ->
        AlertDialog(
            onDismissRequest = { deleteId = null },
            title = { Text(stringResource(R.string.vendor_livreur_delete_title)) },
            text = { Text(stringResource(R.string.vendor_livreur_delete_message)) },
            confirmButton = {
                TextButton(onClick = {
                    deleteId = null
                    scope.launch { deleteLivreur(viewModel, id, context) }
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = { TextButton(onClick = { deleteId = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (showHelp) {
        // The string passed here is the key HelpBottomSheet is given for this screen's help.
        HelpBottomSheet("vendor/livreurs", onDismiss = { showHelp = false })
    }

    if (showFormSheet) {
        // Dismissing the sheet clears the fields but keeps editingLivreur, which is overwritten
        // the next time the sheet is opened.
        ModalBottomSheet(
            onDismissRequest = { showFormSheet = false; resetFields() },
            sheetState = sheetState,
        ) {
            VendorLivreurFormContent(
                isEditing = editingLivreur != null,
                context = context,
                scope = scope,
                api = api,
                model = viewModel,
                email = email,
                onEmailChange = { email = it },
                displayName = displayName,
                onDisplayNameChange = { displayName = it },
                vehicle = vehicle,
                onVehicleChange = { vehicle = it },
                phone = phone,
                onPhoneChange = { phone = it },
                isActive = isActive,
                onIsActiveChange = { isActive = it },
                editingLivreur = editingLivreur,
                onResetFields = { resetFields() },
                onShowFormSheet = { showFormSheet = it },
            )
        }
    }

    // Inside the scaffold, AnimatedContent keys on the state's class. A change such as loading to
    // loaded fades in over 70 ms and out over 35 ms, while new data in a state of the same class
    // updates without a transition. The list content gets setters for the editing target, name,
    // phone and sheet visibility, so it can open the shared form sheet itself.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { TextButton(onBack) { Text(stringResource(R.string.back)) } },
                actions = { TextButton(onClick = { showHelp = true }) { Text(stringResource(R.string.help_title)) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = {
                resetFields()
                editingLivreur = null
                showFormSheet = true
            }) {
                // This content description is what accessibility services read for the add button.
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.vendor_livreur_add))
            }
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) },
            contentKey = { it::class },
            label = "stateTransition"
        ) { targetState ->
            VendorLivreurListContent(
                padding = padding,
                state = targetState,
                model = viewModel,
                scope = scope,
                onResetFields = { resetFields() },
                editingLivreur = editingLivreur,
                onSetEditing = { editingLivreur = it },
                displayName = displayName,
                onSetDisplayName = { displayName = it },
                phone = phone,
                onSetPhone = { phone = it },
                onShowFormSheet = { showFormSheet = it },
                onDeleteConfirm = { deleteId = it },
            )
        }
    }
}
