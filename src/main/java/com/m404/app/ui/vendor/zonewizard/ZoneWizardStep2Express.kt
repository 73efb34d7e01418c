/*
 * Renders the second wizard step, where a vendor sets an express zone's center, radius and
 * surcharge. Form values are read from the form state, and each edit goes back through the view
 * model's update methods. The map picker and the two coordinate fields share centerLat and
 * centerLng, so a map tap rewrites the fields and typing moves the map on the next recomposition.
 * The radius slider keeps a local float while dragging and sends a formatted string only when the
 * drag ends. Validation messages come from state.errors under the keys center_lat, center_lng,
 * radius and surcharge.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
 * Step 2 — Zone Express: center coordinates, radius slider, surcharge amount.
 */
@Composable
fun ZoneWizardStep2Express(
    state: VendorZoneFormViewModel.UiState.Form,
    viewModel: VendorZoneFormViewModel,
) {
    // Vertical scrolling keeps the stacked cards reachable on short screens, and spacedBy puts 16
    // dp between each direct child.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Section header
        Text(
            text = "Zone & supplement",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = "Definissez le centre, le rayon et le supplement de la zone express.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )

        // ── Center coordinates ──────────────────────────────────────────────
        WizardSectionCard(title = stringResource(R.string.vendor_express_zone_form_center)) {
            Text(
                text = stringResource(R.string.vendor_zone_form_express_center_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // Blank or unparsable fields fall back to fixed coordinates and a 5 km radius, so the
            // map always has a center to draw. The radius is converted to whole meters, e.g. "2.5"
            // becomes 2500. Picked points are written with seven decimals under Locale.US, so the
            // separator is always a dot, e.g. 48.85 becomes "48.8500000".
            OsmMapPicker(
                latitude = state.centerLat.toDoubleOrNull() ?: 48.8566,
                longitude = state.centerLng.toDoubleOrNull() ?: 2.3522,
                radiusMeters = (state.radiusKm.toDoubleOrNull() ?: 5.0).times(1000).toInt(),
                onLocationSelected = { lat, lng ->
                    viewModel.updateCenterLat(String.format(Locale.US, "%.7f", lat))
                    viewModel.updateCenterLng(String.format(Locale.US, "%.7f", lng))
                },
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each coordinate field passes raw text to the view model on every keystroke. The
                // supportingText lambda is built only when an error exists for its key, so a field
                // without an error shows no helper line.
                OutlinedTextField(
                    value = state.centerLat,
                    onValueChange = viewModel::updateCenterLat,
                    label = { Text(stringResource(R.string.vendor_zone_form_latitude)) },
                    modifier = Modifier.weight(1f),
                    supportingText = state.errors["center_lat"]?.let {
                        { Text(it, color = MaterialTheme.colorScheme.error) }
                    },
                    isError = state.errors.containsKey("center_lat"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Mirrors the latitude field, keyed on center_lng for both the message and the
                // error outline.
                OutlinedTextField(
                    value = state.centerLng,
                    onValueChange = viewModel::updateCenterLng,
                    label = { Text(stringResource(R.string.vendor_zone_form_longitude)) },
                    modifier = Modifier.weight(1f),
                    supportingText = state.errors["center_lng"]?.let {
                        { Text(it, color = MaterialTheme.colorScheme.error) }
                    },
                    isError = state.errors.containsKey("center_lng"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
            }
        }

        // ── Radius slider ───────────────────────────────────────────────────
        WizardSectionCard(title = stringResource(R.string.vendor_express_zone_form_radius_surcharge)) {
            // Keyed on state.radiusKm, so this local value is rebuilt whenever the stored radius
            // changes. Drags touch only this float until they finish.
            var sliderRadius by remember(state.radiusKm) {
                // Unparsable text starts the slider at 5, and out-of-range values are clamped. For
                // example, "25" shows as 20, while the state keeps "25" until the user releases a
                // drag.
                mutableFloatStateOf((state.radiusKm.toFloatOrNull() ?: 5.0f).coerceIn(1f, 20f))
            }
            // Whole values print without decimals ("7 km") and others with one decimal ("7.5 km").
            // This matches the text later sent to the view model.
            Text(
                text = "${stringResource(R.string.vendor_express_zone_form_radius_km)} : ${
                    if (sliderRadius == sliderRadius.toInt().toFloat()) "${sliderRadius.toInt()} km"
                    else String.format(Locale.US, "%.1f km", sliderRadius)
                }",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // With a range of 1 to 20 and 37 steps there are 39 stops and 38 gaps, each 19 / 38 =
            // 0.5 km. The view model is updated once per drag, on release, using the same
            // whole-or-one-decimal rule, e.g. 3.0 is sent as "3" and 3.5 as "3.5".
            Slider(
                value = sliderRadius,
                onValueChange = { sliderRadius = it },
                onValueChangeFinished = {
                    viewModel.updateRadius(
                        if (sliderRadius == sliderRadius.toInt().toFloat())
                            sliderRadius.toInt().toString()
                        else String.format(Locale.US, "%.1f", sliderRadius)
                    )
                },
                valueRange = 1f..20f,
                steps = 37,  // 0.5km increments
                modifier = Modifier.fillMaxWidth(),
                colors = SliderDefaults.colors(
                    thumbColor = expressOrange,
                    activeTrackColor = expressOrange,
                ),
            )
            // The radius message is drawn as its own line below the slider and appears only while
            // the radius key is present in the errors map.
            if (state.errors.containsKey("radius")) {
                Text(state.errors["radius"]!!, color = MaterialTheme.colorScheme.error, fontSize = 10.sp)
            }

            Spacer(Modifier.height(8.dp))

            // ── Surcharge (supplement) ──────────────────────────────────────
            OutlinedTextField(
                value = state.surcharge,
                onValueChange = viewModel::updateSurcharge,
                label = { Text(stringResource(R.string.vendor_express_zone_form_surcharge_eur)) },
                modifier = Modifier.fillMaxWidth(),
                supportingText = state.errors["surcharge"]?.let {
                    { Text(it, color = MaterialTheme.colorScheme.error) }
                },
                isError = state.errors.containsKey("surcharge"),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )
            // This hint is always shown below the surcharge field, including when an error message
            // is displayed in the field's supporting text.
            Text(
                text = stringResource(R.string.vendor_express_zone_form_surcharge_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }

        // Extra trailing space after the last card, added to the column's own 16 dp spacing and
        // padding.
        Spacer(Modifier.height(16.dp))
    }
}
