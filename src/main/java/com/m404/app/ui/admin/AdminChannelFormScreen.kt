package com.m404.app.ui.admin

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R

/** Creates a channel (no [channelId]) or edits one; [onSaved] once the server has saved it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminChannelFormScreen(
    channelId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: AdminChannelFormViewModel = viewModel(),
) {
    LaunchedEffect(channelId) { if (channelId != null) viewModel.loadForEdit(channelId) else viewModel.loadForCreate() }
    val state by viewModel.state.collectAsState()
    LaunchedEffect(state) { if (state is AdminChannelFormViewModel.UiState.Success) onSaved() }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(if (channelId == null) R.string.admin_channel_form_create_title else R.string.admin_channel_form_edit_title)) },
            navigationIcon = { BackIconButton(onBack)() },
        )
    }) { p ->
        val content = AdminChannelFormContent(p, channelId, viewModel)
        AnimatedContent(targetState = state, contentKey = { it::class }, label = "adminChannelForm") { s ->
            with(content) { Content(s) }
        }
    }
}

/** A titled card of the form. */
@Composable
internal fun FormCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** Name (required), slug and description. */
internal class AdminChannelFormInfoSection(private val form: AdminChannelFormViewModel.UiState.Form, private val viewModel: AdminChannelFormViewModel) {
    @Composable
    fun Content() {
        OutlinedTextField(
            form.name, viewModel::updateName, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.admin_channel_form_name)) },
            isError = "name" in form.errors,
            supportingText = { form.errors["name"]?.let { Text(it) } },
        )
        OutlinedTextField(form.slug, viewModel::updateSlug, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text(stringResource(R.string.admin_channel_form_slug)) })
        OutlinedTextField(form.description, viewModel::updateDescription, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.admin_channel_form_description)) })
    }
}

/** Whether every member follows the channel. */
internal class AdminChannelFormTypeSection(private val form: AdminChannelFormViewModel.UiState.Form, private val viewModel: AdminChannelFormViewModel) {
    @Composable
    fun Content() {
        SwitchRow(stringResource(R.string.admin_channel_form_mandatory), form.isMandatory, viewModel::updateIsMandatory)
        Text(stringResource(R.string.admin_channel_form_mandatory_hint), style = MaterialTheme.typography.bodySmall)
    }
}

/** Whether the channel is active (edit only). */
internal class AdminChannelFormStatusSection(private val form: AdminChannelFormViewModel.UiState.Form, private val viewModel: AdminChannelFormViewModel) {
    @Composable
    fun Content() = SwitchRow(stringResource(R.string.admin_channel_form_active), form.isActive, viewModel::updateIsActive)
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
