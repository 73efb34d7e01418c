package com.m404.app.ui.vendor.zonewizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.ui.vendor.VendorZoneFormViewModel

internal val expressOrange = Color(0xFFF59E0B)
internal val pickupGreen = Color(0xFF16A34A)

/** The server's message for a pickup field is shown as it comes. */
internal fun pickupLatError(error: String) = error
internal fun pickupLngError(error: String) = error
internal fun pickupSurchargeError(error: String) = error
internal fun pickupDescriptionError(error: String) = error
internal fun pickupWindowError(error: String) = error

/** Below the pickup description: how much of its 500 characters is used. */
internal fun pickupDescriptionFallback(state: VendorZoneFormViewModel.UiState.Form) = "${state.pickupDescription.length}/500"

/** A titled card grouping the fields of one section of a zone wizard step. */
@Composable
internal fun WizardSectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(bottom = 8.dp))
            content()
        }
    }
}

@Composable
private fun ZoneStepColumn(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    content = content,
)

/** Step 1 of every kind of zone: its name and whether it is active. */
@Composable
fun ZoneWizardStep1Name(state: VendorZoneFormViewModel.UiState.Form, viewModel: VendorZoneFormViewModel) = ZoneStepColumn {
    WizardSectionCard(stringResource(R.string.vendor_zone_form_section_info)) {
        OutlinedTextField(
            value = state.name,
            onValueChange = viewModel::updateName,
            label = { Text(stringResource(R.string.vendor_express_zone_form_name)) },
            isError = "name" in state.errors,
            supportingText = state.errors["name"]?.let { { Text(it) } },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.vendor_express_zone_form_zone_active), Modifier.weight(1f))
            Switch(checked = state.isActive, onCheckedChange = viewModel::toggleActive)
        }
    }
}

/** Step 2 of a standard zone: the countries it ships to and its shipping price. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ZoneWizardStep2Standard(state: VendorZoneFormViewModel.UiState.Form, viewModel: VendorZoneFormViewModel) = ZoneStepColumn {
    WizardSectionCard(stringResource(R.string.vendor_zone_step_countries)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.availableCountries.forEach { (code, name) ->
                FilterChip(
                    selected = code in state.selectedCountries,
                    onClick = { viewModel.toggleCountry(code) },
                    label = { Text(name) },
                )
            }
        }
        state.errors["countries"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    WizardSectionCard(stringResource(R.string.vendor_zone_form_section_rate)) {
        OutlinedTextField(
            value = state.rate,
            onValueChange = viewModel::updateRate,
            label = { Text(stringResource(R.string.vendor_zone_form_section_rate)) },
            isError = "rate" in state.errors,
            supportingText = state.errors["rate"]?.let { { Text(it) } },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Step 3 of an express or pickup zone: the days it serves and their hours (HH:MM). */
@Composable
fun ZoneWizardStep3Schedules(state: VendorZoneFormViewModel.UiState.Form, viewModel: VendorZoneFormViewModel) = ZoneStepColumn {
    val days = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
    WizardSectionCard(
        stringResource(if (state.mode == "pickup") R.string.vendor_zone_form_section_opening_hours else R.string.vendor_zone_form_section_schedules)
    ) {
        state.schedules.forEach { day ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Checkbox(checked = day.enabled, onCheckedChange = { viewModel.toggleScheduleDay(day.dayOfWeek) })
                Text(days.getOrElse(day.dayOfWeek) { "${day.dayOfWeek}" }, Modifier.weight(1f))
                if (day.enabled) {
                    OutlinedTextField(day.startTime, { viewModel.updateScheduleTime(day.dayOfWeek, true, it) }, Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(day.endTime, { viewModel.updateScheduleTime(day.dayOfWeek, false, it) }, Modifier.weight(1f), singleLine = true)
                }
            }
        }
        state.errors["schedules"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
