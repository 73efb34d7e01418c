/*
 * Maps each AdminChannelFormViewModel.UiState to a screen body: a skeleton while loading, an error
 * view with retry, an empty body on Success, or a scrollable form. Each form section is a small
 * class built from the same Form snapshot and viewModel, so each new Form state rebuilds them all.
 * When retrying, channelId alone decides between edit and create; while the form is shown, the
 * isEdit flag on the Form state governs what appears.
 */
package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.SkeletonDetailScreen

// AdminChannelFormContent — контент формы по состоянию viewmodel (Loading/Error/Success/Form).
// Статус-секция рисуется только в edit-режиме.
internal class AdminChannelFormContent(
    private val padding: PaddingValues,
    private val channelId: String?,
    private val viewModel: AdminChannelFormViewModel,
) {
    @Composable
    fun AnimatedContentScope.Content(target: AdminChannelFormViewModel.UiState) {
        // target is the state passed in by the surrounding AnimatedContent, so the branches read
        // it instead of the viewModel's current state; this lets outgoing content keep drawing its
        // own state during a transition.
        when (target) {
            is AdminChannelFormViewModel.UiState.Loading ->
                SkeletonDetailScreen(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                )

            is AdminChannelFormViewModel.UiState.Error ->
                Box(
                    modifier = Modifier.padding(padding),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Retry repeats the first load: a non-null channelId reloads that existing
                    // channel for editing, and null starts a new channel.
                    ApiErrorView(
                        message = target.message,
                        onRetry = {
                            if (channelId != null) {
                                viewModel.loadForEdit(channelId)
                            } else {
                                viewModel.loadForCreate()
                            }
                        },
                    )
                }

            // Success ничего не рисует.
            is AdminChannelFormViewModel.UiState.Success -> Unit

            is AdminChannelFormViewModel.UiState.Form ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    FormCard(stringResource(R.string.admin_channel_form_info)) {
                        AdminChannelFormInfoSection(target, viewModel).Content()
                    }
                    FormCard(stringResource(R.string.admin_channel_form_type)) {
                        AdminChannelFormTypeSection(target, viewModel).Content()
                    }
                    if (target.isEdit) {
                        FormCard(stringResource(R.string.admin_channel_form_status)) {
                            AdminChannelFormStatusSection(target, viewModel).Content()
                        }
                    }
                    // The server error text appears only when it is non-null, placed just above
                    // the submit button.
                    target.serverError?.let { error ->
                        Text(
                            text = error,
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 14.sp,
                        )
                    }
                    // The button is disabled while isSubmitting is set, so a second tap cannot
                    // start another submit while one is running; its label switches to the spinner
                    // at the same time.
                    Button(
                        onClick = { viewModel.submit() },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !target.isSubmitting,
                    ) {
                        with(AdminChannelFormButtonLabel(target)) { Content() }
                    }
                    // The trailing spacer adds extra room below the button at the end of the
                    // scrolling column, on top of the 16dp inner padding.
                    Spacer(Modifier.height(16.dp))
                }
        }
    }
}
