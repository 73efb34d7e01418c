/*
 * Renders the pickup step of the zone wizard: a map picker, latitude and longitude fields, a
 * radius slider and fields for surcharge, description and pickup window, all read from one Form
 * state. Every edit goes back through a VendorZoneFormViewModel update method, and the screen
 * redraws from the new state, so the view model owns all values and this code holds only the
 * slider's drag position. Validation messages come from state.errors, keyed by field names such as
 * "pickup_lat" or "radius". The map and the two coordinate fields share pickupLat and pickupLng,
 * so tapping the map rewrites both text fields.
 */
package com.m404.app.ui.vendor.zonewizard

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.map.OsmMapPicker
import com.m404.app.ui.vendor.VendorZoneFormViewModel
import java.util.Locale

/**
 * Stateless apart from the remembered slider value; callers must pass the current Form state on
 * each recomposition so the fields and the map stay in step with the view model.
 */
@Composable
fun ZoneWizardStep2Pickup(
    state: VendorZoneFormViewModel.UiState.Form,
    viewModel: VendorZoneFormViewModel,
) {
    // The whole step scrolls vertically because the map, slider and five inputs can exceed the
    // screen height.
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            stringResource(R.string.vendor_zone_pickup_step_title),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            stringResource(R.string.vendor_zone_pickup_step_description),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )

        WizardSectionCard(stringResource(R.string.vendor_zone_form_section_pickup_point)) {
            Text(
                stringResource(R.string.vendor_zone_form_pickup_gps_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(8.dp))
            // Unparseable or blank coordinate text falls back to fixed coordinates so the map
            // always has a centre. The radius is read from the committed state.radiusKm, not the
            // slider's local value, so the circle only changes after a drag ends; "7.5" gives 7500
            // metres and a blank value gives 10000. Picked points are written with Locale.US and
            // seven decimals so the decimal separator is always a dot, e.g. 48.1 becomes
            // "48.1000000".
            OsmMapPicker(
                latitude = state.pickupLat.toDoubleOrNull() ?: 48.8566,
                longitude = state.pickupLng.toDoubleOrNull() ?: 2.3522,
                radiusMeters = ((state.radiusKm.toDoubleOrNull() ?: 10.0) * 1000).toInt(),
                onLocationSelected = { lat, lng ->
                    viewModel.updatePickupLat(String.format(Locale.US, "%.7f", lat))
                    viewModel.updatePickupLng(String.format(Locale.US, "%.7f", lng))
                },
            )

            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {

                // supportingText is null when there is no "pickup_lat" error, so no helper line is
                // reserved under the field; the longitude field below follows the same pattern
                // with "pickup_lng".
                OutlinedTextField(
                    value = state.pickupLat,
                    onValueChange = { viewModel.updatePickupLat(it) },
                    label = { Text(stringResource(R.string.vendor_zone_form_latitude)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    isError = state.errors.containsKey("pickup_lat"),
                    supportingText = state.errors["pickup_lat"]?.let { err -> { Text(pickupLatError(err)) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )

                OutlinedTextField(
                    value = state.pickupLng,
                    onValueChange = { viewModel.updatePickupLng(it) },
                    label = { Text(stringResource(R.string.vendor_zone_form_longitude)) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                    isError = state.errors.containsKey("pickup_lng"),
                    supportingText = state.errors["pickup_lng"]?.let { err -> { Text(pickupLngError(err)) } },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }

            Spacer(Modifier.height(12.dp))
            // Text that is not a number starts the slider at 10 km.
            val radiusInitialKm = state.radiusKm.toFloatOrNull() ?: 10f
            // Keyed on state.radiusKm so the local value resets whenever the view model's radius
            // changes, and clamped to the slider range; "80" shows as 50 and "0.2" as 1.
            val radiusKmState = remember(state.radiusKm) { mutableFloatStateOf(radiusInitialKm.coerceIn(1f, 50f)) }

            // Whole values drop the decimal part: 12.0 shows "12 km" while 12.5 shows "12.5 km".
            // It reads the local drag value, so the label moves live while the map waits.
            val radiusSummary = stringResource(R.string.vendor_express_zone_form_radius_km) + " : " + if (radiusKmState.floatValue == radiusKmState.floatValue.toInt().toFloat()) "${radiusKmState.floatValue.toInt()} km" else String.format(Locale.US, "%.1f km", radiusKmState.floatValue)
            Text(
                text = radiusSummary,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )

            Text(
                stringResource(R.string.vendor_zone_pickup_visibility_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )

            // Dragging only changes the local float; the view model is updated once in
            // onValueChangeFinished, using the same whole-or-one-decimal rule as the label, so
            // 12.0 is sent as "12" and 12.5 as "12.5". The range 1 to 50 spans 98 half-kilometre
            // intervals, which needs 97 interior stops.
            Slider(
                value = radiusKmState.floatValue,
                onValueChange = {
                    radiusKmState.floatValue = it
                },
                valueRange = 1f..50f,
                // 0.5 km increments between 1 and 50 km
                steps = 97,
                onValueChangeFinished = {
                    val final = if (radiusKmState.floatValue == radiusKmState.floatValue.toInt().toFloat()) {
                        radiusKmState.floatValue.toInt().toString()
                    } else {
                        String.format(Locale.US, "%.1f", radiusKmState.floatValue)
                    }
                    viewModel.updateRadius(final)
                },
                colors = SliderDefaults.colors(
                    thumbColor = pickupGreen,
                    activeTrackColor = pickupGreen,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            // The radius error is shown as its raw text, unlike the other fields, whose error
            // values go through a mapping function first.
            if (state.errors.containsKey("radius")) {
                Text(
                    state.errors["radius"]!!,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 10.sp,
                )
            }

            Spacer(Modifier.height(8.dp))

            // The supporting line always shows something: the mapped surcharge error when
            // "pickup_surcharge" is present, otherwise the fixed hint.
            OutlinedTextField(
                value = state.pickupSurcharge,
                onValueChange = { viewModel.updatePickupSurcharge(it) },
                label = { Text(stringResource(R.string.vendor_zone_form_pickup_surcharge_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                isError = state.errors.containsKey("pickup_surcharge"),
                supportingText = {
                    Text(
                        state.errors["pickup_surcharge"]?.let { pickupSurchargeError(it) } ?: stringResource(R.string.vendor_zone_form_pickup_surcharge_hint),
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )

            Spacer(Modifier.height(8.dp))

            // Multi-line, between two and four visible lines; when there is no error, the helper
            // text comes from pickupDescriptionFallback, which gets the whole state.
            OutlinedTextField(
                value = state.pickupDescription,
                onValueChange = { viewModel.updatePickupDescription(it) },
                label = { Text(stringResource(R.string.vendor_zone_form_pickup_description_label)) },
                placeholder = { Text(stringResource(R.string.vendor_zone_form_pickup_description_hint)) },
                singleLine = false,
                minLines = 2,
                maxLines = 4,
                modifier = Modifier.fillMaxWidth(),
                isError = state.errors.containsKey("pickup_description"),
                supportingText = {
                    Text(
                        state.errors["pickup_description"]?.let { pickupDescriptionError(it) } ?: pickupDescriptionFallback(state),
                    )
                },
            )

            Spacer(Modifier.height(8.dp))

            // Uses a whole-number keyboard, unlike the decimal keyboards above. The entered text
            // is passed on unchanged, and "pickup_window" errors replace the hint.
            OutlinedTextField(
                value = state.pickupWindowHours,
                onValueChange = { viewModel.updatePickupWindow(it) },
                label = { Text(stringResource(R.string.vendor_zone_form_pickup_window)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                isError = state.errors.containsKey("pickup_window"),
                supportingText = {
                    Text(
                        state.errors["pickup_window"]?.let { pickupWindowError(it) } ?: stringResource(R.string.vendor_zone_form_pickup_window_hint),
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }

        // Extra space after the card keeps the last field clear of the bottom edge when the step
        // is scrolled to its end.
        Spacer(Modifier.height(16.dp))
    }
}
