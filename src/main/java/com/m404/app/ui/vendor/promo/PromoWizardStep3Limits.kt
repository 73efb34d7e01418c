/*
 * Renders the usage-limit and validity step of a promo form as a scrolling column, reading every
 * shown value from the Form state and sending every edit back through viewModel.updateField with a
 * snake_case field key. The two count fields are plain text inputs, while the two date fields go
 * through DatePickerField, which shows a read-only field and opens a Material date picker dialog.
 * Dates travel as yyyy-MM-dd strings: parseDateToMillis turns the stored string into UTC millis to
 * preselect the picker, and formatMillisToDate turns the confirmed choice back into that string,
 * so both must keep the same pattern and time zone.
 */
package com.m404.app.ui.vendor.promo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.vendor.VendorPromoFormViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Step 3 — Usage Limits & Validity
 *
 * Sections:
 *  - Usage Limits: usage_limit, usage_per_user
 *  - Validity: starts_at (DatePicker), expires_at (DatePicker)
 */
@Composable
fun PromoWizardStep3Limits(
    state: VendorPromoFormViewModel.UiState.Form,
    viewModel: VendorPromoFormViewModel
) {
    // Scrolling is applied before padding, so the 16dp inset scrolls along with the content rather
    // than staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            stringResource(R.string.vendor_promo_form_section_usage_limits),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(
            stringResource(R.string.vendor_promo_limits_subtitle),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        PromoSectionCard(stringResource(R.string.vendor_promo_form_section_usage_limits)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This field always shows its hint and has no error display. KeyboardType.Number
                // only picks the soft keyboard, so pasted non-digit text can still reach
                // updateField.
                OutlinedTextField(
                    value = state.usageLimit,
                    onValueChange = { viewModel.updateField("usage_limit", it) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.vendor_promo_form_usage_limit)) },
                    supportingText = { Text(stringResource(R.string.vendor_promo_form_usage_limit_hint)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )

                // When errors holds a "usage_per_user" entry, its message replaces the hint and
                // the field turns red. Wrapping the message in a composable lambda gives both
                // branches of the elvis the same type.
                OutlinedTextField(
                    value = state.usagePerUser,
                    onValueChange = { viewModel.updateField("usage_per_user", it) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.vendor_promo_form_usage_per_user)) },
                    isError = "usage_per_user" in state.errors,
                    supportingText = state.errors["usage_per_user"]?.let { { Text(it) } }
                        ?: { Text(stringResource(R.string.vendor_promo_form_usage_per_user_hint)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        }

        PromoSectionCard(stringResource(R.string.vendor_promo_form_section_validity)) {
            DatePickerField(
                value = state.startsAt,
                onDateSelected = { viewModel.updateField("starts_at", it) },
                label = stringResource(R.string.vendor_promo_form_start_date),
                isError = "starts_at" in state.errors,
                errorText = state.errors["starts_at"],
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(12.dp))

            // With isError fixed to false and no errorText, an errors entry under "expires_at"
            // would not be shown on this field.
            DatePickerField(
                value = state.expiresAt,
                onDateSelected = { viewModel.updateField("expires_at", it) },
                label = stringResource(R.string.vendor_promo_form_expiry_date),
                isError = false,
                errorText = null,
                modifier = Modifier.fillMaxWidth()
            )
        }

        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun DatePickerField(
    value: String,
    onDateSelected: (String) -> Unit,
    label: String,
    isError: Boolean,
    errorText: String?,
    modifier: Modifier = Modifier
) {
    // Dialog visibility is local remembered state, not view model state, so it resets to closed if
    // the field leaves composition.
    var showDatePicker by remember { mutableStateOf(false) }

    // Shows yyyy-MM-dd as dd/MM/yyyy; falls back to the raw value if it can't be split
    val displayValue = if (value.isBlank()) "" else {
        // For example, "2024-03-09" splits into [2024, 03, 09] and is shown as "09/03/2024". A
        // value with fewer than three parts, such as "2024-03", throws on the index and is shown
        // unchanged.
        try {
            val parts = value.split("-")
            "${parts[2]}/${parts[1]}/${parts[0]}"
        } catch (e: Exception) { value }
    }

    // The field is read-only and ignores typing, so the calendar button is the only way to change
    // the value.
    OutlinedTextField(
        value = displayValue,
        onValueChange = {},
        modifier = modifier,
        readOnly = true,
        label = { Text(label) },
        trailingIcon = {
            IconButton(onClick = { showDatePicker = true }) {
                Text("📅")
            }
        },
        supportingText = errorText?.let { { Text(it) } },
        isError = isError,
        singleLine = true
    )

    if (showDatePicker) {
        // The state is created inside the if, so it is discarded when the dialog closes and
        // rebuilt from the current value each time it opens; a null from parsing opens it with no
        // date selected.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = parseDateToMillis(value)
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    datePickerState.selectedDateMillis?.let { millis ->
                        val formatted = formatMillisToDate(millis)
                        // If nothing is selected, selectedDateMillis is null, no update is sent,
                        // and the dialog still closes.
                        onDateSelected(formatted)
                    }
                    showDatePicker = false
                }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            }
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

/**
 * Returns null for blank or unparsable text so the picker opens empty instead of failing.
 */
private fun parseDateToMillis(dateStr: String): Long? {
    if (dateStr.isBlank()) return null
    return try {
        // Dates are parsed and formatted in UTC
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // SimpleDateFormat is lenient by default, so an out-of-range value such as "2024-13-01"
        // rolls over to 1 January 2025 instead of returning null.
        formatter.parse(dateStr)?.time
    } catch (e: Exception) { null }
}

/**
 * Inverse of parseDateToMillis: UTC midnight for 9 March 2024 formats back to "2024-03-09".
 * Formatting in UTC drops any time of day without moving the date.
 */
private fun formatMillisToDate(millis: Long): String {
    val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    return formatter.format(Date(millis))
}
