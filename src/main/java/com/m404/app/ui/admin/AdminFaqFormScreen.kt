package com.m404.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R

/** Creates an FAQ item (itemId null) or edits one; onSaved runs once the server took it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminFaqFormScreen(itemId: String?, onCancel: () -> Unit, onSaved: () -> Unit, model: AdminFaqFormViewModel = viewModel()) {
    LaunchedEffect(itemId) { model.load(itemId) }
    val state = model.state.collectAsState()
    val s = state.value
    LaunchedEffect(s.saved) { if (s.saved) onSaved() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (itemId != null) R.string.admin_faq_form_edit_title else R.string.admin_faq_form_create_title)) },
                navigationIcon = { IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) } },
            )
        },
    ) { p ->
        if (s.isLoading) {
            Box(Modifier.fillMaxSize().padding(p), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            return@Scaffold
        }
        Column(
            Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ExposedDropdownMenuBox(expanded = s.categoryExpanded, onExpandedChange = model::setCategoryExpanded) {
                AdminFaqCategoryField(state, model)
            }
            OutlinedTextField(s.question, model::setQuestion, Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.admin_faq_form_question_required)) })
            OutlinedTextField(s.answer, model::setAnswer, Modifier.fillMaxWidth(), minLines = 3,
                label = { Text(stringResource(R.string.admin_faq_form_answer_required)) })
            OutlinedTextField(s.position, model::setPosition, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text(stringResource(R.string.admin_faq_form_position)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.admin_faq_published), Modifier.weight(1f))
                Switch(checked = s.isPublished, onCheckedChange = model::setPublished)
            }
            s.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(onClick = { model.save(itemId) }, enabled = !s.isSaving, modifier = Modifier.fillMaxWidth()) {
                AdminFaqSubmitButtonContent(itemId, state)
            }
        }
    }
}
