package com.m404.app.ui.grossiste

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.vendor.VendorProductListViewModel

/** The wholesaler's products, read and changed through the vendor product API: edit, turn on or off, delete, add. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrossisteProductListScreen(
    onBack: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
    viewModel: VendorProductListViewModel = viewModel(),
) {
    LaunchedEffect(Unit) { viewModel.load() }
    val state by viewModel.state.collectAsState()
    val deleteConfirmId = remember { mutableStateOf<String?>(null) }
    val content = remember(viewModel) { GrossisteProductListScreenContent(viewModel, onCreate, onEdit, deleteConfirmId) }

    deleteConfirmId.value?.let { id ->
        ConfirmDialog(
            title = stringResource(R.string.grossiste_delete_product_title),
            message = stringResource(R.string.grossiste_delete_product_message),
            onConfirm = { deleteConfirmId.value = null; viewModel.deleteProduct(id) },
            onDismiss = { deleteConfirmId.value = null },
            isDestructive = true,
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.grossiste_my_products)) },
                navigationIcon = { GrossisteBackIcon(onBack) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreate) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.grossiste_create_product))
            }
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) },
            label = "grossisteProductsState",
            modifier = Modifier.fillMaxSize().padding(padding),
            contentKey = { it::class },
        ) { s -> with(content) { invoke(s) } }
    }
}
