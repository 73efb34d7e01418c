/*
 * Renders the support-ticket creation screen from the state flow of SupportCreateViewModel. On
 * entry it asks the view model to load, passing initialSubject, then collects state and shows a
 * skeleton, an error view or the form. Field edits go to setSubject and setMessage, and the button
 * calls submit. When the state turns into Success, an effect passes the ticket id to
 * onTicketCreated. A local flag shows or hides the help bottom sheet, which the top bar's help
 * action opens.
 */
package com.m404.app.ui.support

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.R
import com.m404.app.ui.components.ApiErrorView
import com.m404.app.ui.components.HelpAction
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.components.SkeletonDetailScreen

@Composable
fun SupportCreateScreen(
    onBack: () -> Unit,
    onTicketCreated: (String) -> Unit,
    initialSubject: String = "",
    viewModel: SupportCreateViewModel = viewModel()
) {
    // Held with remember rather than rememberSaveable, so the sheet closes again if the screen
    // leaves composition or the activity is recreated.
    var showHelp by remember { mutableStateOf(false) }

    // Keyed on Unit, so load runs when the screen enters composition, not on recomposition, and
    // only while the view model is still loading; a later initialSubject change is not reloaded.
    LaunchedEffect(Unit) {
        if (viewModel.state.value is SupportCreateViewModel.UiState.LoadingKey) viewModel.load(initialSubject)
    }
    // collectAsState needs no initial value here because state is read as a StateFlow; each
    // emission recomposes this function and restarts the effect keyed on state below.
    val state by viewModel.state.collectAsState()

    // StateFlow drops equal values, so a given Success value starts this effect once while the
    // screen stays composed.
    LaunchedEffect(state) {
        (state as? SupportCreateViewModel.UiState.Success)?.let {
            onTicketCreated(it.ticketId)
        }
    }

    if (showHelp) {
        // Uses the same screen key as the HelpAction in the top bar.
        HelpBottomSheet(screenKey = "support/create", onDismiss = { showHelp = false })
    }

    // The Scaffold's inner padding goes to AnimatedContent so content sits below the top bar.
    // Because contentKey is the state's class, typing into the form swaps one Form value for
    // another without a fade; only moves between Loading, Error, Form and Success fade in over 70
    // ms and out over 35 ms. On the error view, retry calls onBack and leaves the screen.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.support_new_ticket)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
                },
                actions = { HelpAction(screenKey = "support/create") { showHelp = true } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        }
    ) { padding ->
        AnimatedContent(targetState = state, transitionSpec = remember {
            { fadeIn(tween(70)) togetherWith fadeOut(tween(35)) }
        }, contentKey = { it::class }, label = "supportCreateState", modifier = Modifier.fillMaxSize().padding(padding)) { s ->
            when (s) {
                is SupportCreateViewModel.UiState.LoadingKey -> SkeletonDetailScreen()
                is SupportCreateViewModel.UiState.Error -> ApiErrorView(message = s.message, onRetry = onBack)
                // Navigation on success is handled by the LaunchedEffect above
                is SupportCreateViewModel.UiState.Success -> {}
                is SupportCreateViewModel.UiState.Form -> {
                    // Scrolling keeps the notice, the error and the button reachable when the
                    // message field grows to twelve lines on a short screen.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        // The field shows s.subject and sends every edit to the view model, so the
                        // text on screen comes from the view model's state.
                        OutlinedTextField(
                            value = s.subject,
                            onValueChange = { viewModel.setSubject(it) },
                            label = { Text(stringResource(R.string.support_subject)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // The message field starts at six visible lines and grows to twelve;
                        // longer text scrolls inside the field.
                        OutlinedTextField(
                            value = s.message,
                            onValueChange = { viewModel.setMessage(it) },
                            label = { Text(stringResource(R.string.support_message)) },
                            minLines = 6,
                            maxLines = 12,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            text = stringResource(R.string.support_e2e_notice),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                        // A null error removes both the spacer and the text, so no gap is left.
                        s.error?.let { err ->
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(err, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        }
                        Spacer(modifier = Modifier.height(24.dp))
                        // isNotBlank treats whitespace-only input as empty, so a subject of three
                        // spaces keeps the button disabled. Disabling while isSubmitting stops a
                        // second tap from calling submit again before the first one finishes.
                        Button(
                            onClick = { viewModel.submit() },
                            enabled = s.subject.isNotBlank() && s.message.isNotBlank() && !s.isSubmitting,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            if (s.isSubmitting) {
                                // While isSubmitting is true, the spinner replaces the label. It
                                // uses onPrimary so it stands out against the button's container
                                // colour.
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary)
                            } else {
                                Text(stringResource(R.string.message_input_send))
                            }
                        }
                    }
                }
            }
        }
    }
}
