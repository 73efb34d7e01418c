/*
 * Shows a shop's reviews and lets the user report a single review. ShopReviewsScreen asks the view
 * model to load the shop by slug, collects its UiState and draws it inside a Scaffold that has a
 * help sheet, fading between kinds of state. When the content reports a review, its id is stored
 * in local state, which opens ReportReviewDialog. Submitting the dialog passes that id, the reason
 * key and the description to the view model. A reportSuccess message in the Content state is shown
 * as a toast and then cleared through the view model.
 */
package com.m404.app.ui.reviews

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.HelpBottomSheet

/**
 * The list order sets the order of the dropdown items, and the first key is the dialog's default.
 * The key itself, not its translated label, is what reaches reportReview.
 */
private val REPORT_REASON_KEYS = listOf("spam", "offensive", "fake", "other")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopReviewsScreen(
    slug: String,
    onBack: () -> Unit,
    viewModel: ShopReviewsViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Keyed on slug, so load runs again only when the slug changes and not on every recomposition.
    LaunchedEffect(slug) { viewModel.load(slug) }
    val state by viewModel.state.collectAsState()
    // Id of the review being reported, null while no report dialog is open
    var showReportDialog by remember { mutableStateOf<String?>(null) }
    var showHelp by remember { mutableStateOf(false) }

    // Any state other than Content gives null here, so successMsg is null and no toast is shown.
    val content = state as? ShopReviewsViewModel.UiState.Content
    val successMsg = content?.reportSuccess
    // Keyed on the message value, so the effect restarts, and a toast appears, only when that
    // value changes to a new non-null message.
    LaunchedEffect(successMsg) {
        if (successMsg != null) {
            Toast.makeText(context, successMsg, Toast.LENGTH_SHORT).show()
            viewModel.clearReportSuccess()
        }
    }

    // The help sheet sits outside the Scaffold, and dismissing it clears the flag that shows it.
    if (showHelp) {
        HelpBottomSheet(screenKey = "shops/reviews", onDismiss = { showHelp = false })
    }

    // Because contentKey is the state's class, the 70 ms fade-in and 35 ms fade-out run only when
    // the kind of state changes. Updates within Content, such as a new reportSuccess, recompose
    // without a fade.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(state) },
                navigationIcon = { TopBarNavigationIcon(onBack) },
                actions = {
                    IconButton(onClick = { showHelp = true }) {
                        Icon(Icons.Default.HelpOutline, contentDescription = stringResource(R.string.help_title))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            transitionSpec = { fadeIn(animationSpec = tween(70)) togetherWith fadeOut(animationSpec = tween(35)) },
            label = "screenState",
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentKey = { it::class },
        ) { targetState ->
            ShopReviewsScreenContent(targetState, viewModel, slug, onReport = { reviewId -> showReportDialog = reviewId })
        }
    }

    // Copying the id into a local val lets the null check smart-cast it. It also means the submit
    // lambda captures the id that was open at this composition.
    val reportReviewId = showReportDialog
    if (reportReviewId != null) {
        // Submit sends the report and closes the dialog straight away. The outcome comes back
        // later through the view model's state, not through this dialog.
        ReportReviewDialog(
            onDismiss = { showReportDialog = null },
            onSubmit = { reason, description ->
                viewModel.reportReview(reportReviewId, reason, description)
                showReportDialog = null
            },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReportReviewDialog(onDismiss: () -> Unit, onSubmit: (String, String) -> Unit) {
    // stringResource can only be called in a composable, so the labels are looked up on each
    // composition. A key missing from this map falls back to showing the raw key.
    val reasonDisplay = mapOf(
        "spam" to stringResource(R.string.review_report_reason_spam),
        "offensive" to stringResource(R.string.review_report_reason_offensive),
        "fake" to stringResource(R.string.review_report_reason_fake),
        "other" to stringResource(R.string.review_report_reason_other),
    )
    // The dialog leaves the composition whenever showReportDialog is null. Because of that, each
    // opening starts again with the first reason and an empty description.
    var reason by remember { mutableStateOf(REPORT_REASON_KEYS[0]) }
    var description by remember { mutableStateOf("") }
    var expanded by remember { mutableStateOf(false) }

    // Send stays disabled until the description has a non-whitespace character, so a text of only
    // spaces cannot be submitted.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSubmit(reason, description) },
                enabled = description.isNotBlank(),
            ) { Text(stringResource(R.string.review_report_send)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.review_report_title)) },
        text = {
            Column {
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    // The field is read-only and its onValueChange does nothing, so it shows only
                    // the chosen reason. The PrimaryNotEditable anchor makes a tap on the field
                    // open the menu.
                    OutlinedTextField(
                        value = reasonDisplay[reason] ?: reason,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(stringResource(R.string.review_report_reason)) },
                        trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                    )
                    // Picking an item stores its key, not its label, and closes the menu.
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        REPORT_REASON_KEYS.forEach { key ->
                            DropdownMenuItem(
                                text = { Text(reasonDisplay[key] ?: key) },
                                onClick = { reason = key; expanded = false },
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(stringResource(R.string.review_report_description)) },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 5,
                    minLines = 3,
                )
            }
        },
    )
}
