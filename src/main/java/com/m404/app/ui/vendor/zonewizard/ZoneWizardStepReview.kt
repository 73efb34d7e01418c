/*
 * Renders the review step of the zone wizard as a scrollable summary of the form state. The
 * summary is split into cards whose edit actions call onNavigateToStep with a step index: 0 for
 * name and status, 1 for the mode settings and 2 for schedules. Which cards appear depends on
 * state.mode. Express and pickup each get a settings card plus a schedule card, and standard gets
 * a rate-and-countries card. Below the cards it shows any server error and a button that calls
 * viewModel.submit(). The button stays disabled while state.isSubmitting is true.
 */
package com.m404.app.ui.vendor.zonewizard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.R
import com.m404.app.ui.vendor.VendorZoneFormViewModel
import com.m404.app.ui.vendor.wizard.ReviewRow
import com.m404.app.ui.vendor.wizard.ReviewSectionCard

/**
 * Only reads state; the sole action it starts on the view model is submit(), and every edit button
 * just forwards a step index to the caller.
 */
@Composable
internal fun ZoneWizardStepReview(
    state: VendorZoneFormViewModel.UiState.Form,
    viewModel: VendorZoneFormViewModel,
    onNavigateToStep: (Int) -> Unit,
) {
    // Scrolling is needed because the height grows with the number of enabled days and selected
    // countries.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "Recapitulatif",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )

        Text(
            text = "Verifiez les informations avant de sauvegarder.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )

        // Section 1: General info
        ReviewSectionCard(
            title = "Nom & statut",
            onEdit = { onNavigateToStep(0) },
        ) {
            // A blank name is shown as a dash so the row never appears empty.
            ReviewRow("Nom", state.name.ifBlank { "—" })
            // Any mode other than express or pickup is labelled Standard here. The mode-specific
            // section below renders a card only for the exact value "standard", so an unrecognised
            // mode gets this label but no settings card.
            ReviewRow(
                "Mode",
                when (state.mode) {
                    "express" -> "Express"
                    "pickup" -> "Retrait"
                    else -> "Standard"
                },
            )
            ReviewRow("Statut", if (state.isActive) "Active" else "Inactive")
        }

        // Section 2: Mode-specific config
        when (state.mode) {
            "express" -> {
                ReviewSectionCard(
                    title = "Zone express",
                    onEdit = { onNavigateToStep(1) },
                ) {
                    // Coordinates and amounts are interpolated through their default string form,
                    // with no rounding or locale formatting.
                    ReviewRow("Centre", "${state.centerLat}, ${state.centerLng}")
                    ReviewRow("Rayon", "${state.radiusKm} km")
                    ReviewRow("Supplement", "${state.surcharge} EUR")
                }
            }
            "pickup" -> {
                ReviewSectionCard(
                    title = "Point de retrait",
                    onEdit = { onNavigateToStep(1) },
                ) {
                    ReviewRow("Position", "${state.pickupLat}, ${state.pickupLng}")
                    ReviewRow("Rayon", "${state.radiusKm} km")
                    // Pickup shows pickupSurcharge rather than surcharge, but shares the radiusKm
                    // field with express.
                    ReviewRow("Supplement", "${state.pickupSurcharge} EUR")
                    ReviewRow("Fenetre", "${state.pickupWindowHours}h")
                    // The description row is omitted entirely when the text is blank.
                    if (state.pickupDescription.isNotBlank()) {
                        ReviewRow("Description", state.pickupDescription)
                    }
                }
            }
            "standard" -> {
                ReviewSectionCard(
                    title = "Pays & tarif",
                    onEdit = { onNavigateToStep(1) },
                ) {
                    ReviewRow("Tarif", "${state.rate} EUR")
                    // Each selected code becomes "Name (code)" when availableCountries knows it,
                    // or the bare code otherwise. The result is then sorted on that display
                    // string. For example, selected FR and XX with only FR mapped to France gives
                    // "France (FR)" and "XX", which join as "France (FR), XX".
                    val countryList = state.selectedCountries
                        .map { code ->
                            state.availableCountries[code]?.let { "$it ($code)" } ?: code
                        }
                        .sorted()
                    // An empty selection shows a dash instead of an empty string.
                    ReviewRow("Pays", countryList.ifEmpty { listOf("—") }.joinToString(", "))
                }
            }
        }

        // Section 3: Schedules (for express & pickup)
        if (state.mode == "express" || state.mode == "pickup") {
            // Disabled days are dropped, so the card lists only days with active hours.
            val enabledDays = state.schedules.filter { it.enabled }
            // dayOfWeek is used as a zero-based index into this list, with 0 meaning Lundi and 6
            // meaning Dimanche.
            val dayNames = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")
            val sectionTitle = if (state.mode == "pickup") "Horaires d'ouverture" else "Creneaux horaires"

            ReviewSectionCard(
                title = sectionTitle,
                onEdit = { onNavigateToStep(2) },
            ) {
                if (enabledDays.isEmpty()) {
                    ReviewRow("Jours", "Aucun creneau configure")
                } else {
                    enabledDays.forEach { day ->
                        val dayName = if (day.dayOfWeek in dayNames.indices) {
                            dayNames[day.dayOfWeek]
                        } else {
                            "Jour ${day.dayOfWeek}"
                        }
                        ReviewRow(dayName, "${day.startTime} - ${day.endTime}")
                    }
                }
            }
        }

        // Server error
        if (state.serverError != null) {
            // The error card appears only when serverError is non-null and shows its text
            // unchanged.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.errorContainer,
                ),
            ) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = state.serverError,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        fontSize = 14.sp,
                    )
                }
            }
        }

        // Submit button
        Button(
            onClick = { viewModel.submit() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isSubmitting,
        ) {
            // During submission a spinner replaces the label, and the disabled button blocks
            // repeated taps.
            if (state.isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                // The label switches between the create text and the generic save text based on
                // isCreateMode.
                Text(if (state.isCreateMode) stringResource(R.string.vendor_zone_form_create_button) else stringResource(R.string.save))
            }
        }

        // Adds space after the button at the end of the scrolling content.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
