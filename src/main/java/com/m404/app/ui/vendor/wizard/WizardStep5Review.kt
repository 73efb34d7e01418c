/*
 * Renders the last wizard step as a scrollable summary of a
 * VendorProductFormViewModel.UiState.Form, with section cards for basic info, shipping, pricing
 * and images whose Edit buttons call onNavigateToStep with 0, 1, 2 and 3. Every displayed value is
 * read from the passed state. The view model is touched only by the active switch (updateIsActive)
 * and the publish button (submit), so changes appear once the view model emits a new state.
 * ReviewSectionCard frames each section with a title and Edit action, and ReviewRow lays out one
 * label/value pair. Ship-from codes are turned into names through shipsFromLabelMap.
 */
package com.m404.app.ui.vendor.wizard

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.m404.app.R
import com.m404.app.ui.vendor.VendorProductFormViewModel

/**
 * Step 5 — Review and publish (wizard mode).
 *
 * Displays an editable summary of all entered data across the four previous steps.
 * Each section has an "Edit" button that navigates back to the relevant step.
 * Also hosts the product active toggle (isActive) and the publish button
 * that triggers `viewModel.submit()`.
 */
@Composable
fun WizardStep5Review(
    state: VendorProductFormViewModel.UiState.Form,
    viewModel: VendorProductFormViewModel,
    onNavigateToStep: (Int) -> Unit,
) {
    // The scroll modifier comes before padding, so the 16.dp inset scrolls with the content.
    // spacedBy puts 16.dp between every child, including the cards, the error card and the button.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = stringResource(R.string.vendor_wizard_review_title),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )

        Text(
            text = stringResource(R.string.vendor_wizard_review_subtitle),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // ── Infos básicas ────────────────────────────────────────────────────
        ReviewSectionCard(
            title = stringResource(R.string.vendor_wizard_review_info),
            onEdit = { onNavigateToStep(0) },
        ) {
            // A blank title shows an em dash, the placeholder this summary uses for missing
            // values.
            ReviewRow(
                label = stringResource(R.string.vendor_wizard_review_label_title),
                value = state.title.ifBlank { "—" },
            )
            // The category is resolved by id against the loaded categories list. If no entry
            // matches, because nothing is selected or the list lacks that id, the row shows the
            // dash.
            val selectedCategory = state.categories.find { it.id == state.categoryId }
            ReviewRow(
                label = stringResource(R.string.vendor_product_form_category),
                value = selectedCategory?.name ?: "—",
            )
            // Descriptions longer than 100 characters keep their first 100 and gain an ellipsis,
            // so a 150-character text becomes 101 characters. One of exactly 100 shows unchanged.
            // ReviewRow still caps the result at two lines.
            val descTruncated = if (state.description.length > 100) {
                state.description.take(100) + "…"
            } else {
                state.description.ifBlank { "—" }
            }
            ReviewRow(
                label = stringResource(R.string.vendor_wizard_description_label),
                value = descTruncated,
            )
        }

        // ── Envío ────────────────────────────────────────────────────────────
        ReviewSectionCard(
            title = stringResource(R.string.vendor_product_form_shipping),
            onEdit = { onNavigateToStep(1) },
        ) {
            // The branches are checked in order, so if both isSlowDelivery and isExpressDelivery
            // are true the slow-delivery label wins. Standard delivery is shown only when neither
            // flag is set.
            val deliveryLabel = when {
                state.isSlowDelivery -> stringResource(R.string.vendor_wizard_review_slow_delivery)
                state.isExpressDelivery -> stringResource(R.string.vendor_product_form_express_delivery)
                else -> stringResource(R.string.vendor_wizard_review_standard_delivery)
            }
            ReviewRow(
                label = stringResource(R.string.vendor_wizard_review_label_mode),
                value = deliveryLabel,
            )
            // Zone ids are resolved against availableExpressZones, and ids with no matching zone
            // are dropped. If none match, the joined string is empty and the dash is shown. The
            // row is hidden entirely when express is off or no zone is selected.
            if (state.isExpressDelivery && state.expressZoneIds.isNotEmpty()) {
                val zoneNames = state.availableExpressZones
                    .filter { it.id in state.expressZoneIds }
                    .joinToString(", ") { it.name }
                ReviewRow(
                    label = stringResource(R.string.vendor_wizard_review_express_zones),
                    value = zoneNames.ifBlank { "—" },
                )
            }
        }

        // ── Tarificación ──────────────────────────────────────────────────────
        ReviewSectionCard(
            title = stringResource(R.string.vendor_wizard_review_pricing),
            onEdit = { onNavigateToStep(2) },
        ) {
            // Any pricingMode other than exactly "simple" falls into the variant branch below.
            if (state.pricingMode == "simple") {
                ReviewRow(
                    label = stringResource(R.string.vendor_wizard_header_price),
                    value = if (state.price.isNotBlank()) "${state.price} €" else "—",
                )
                // The stock string "-1" marks unlimited stock and is shown with the unlimited
                // label. Any other value, including an empty string, is shown as typed, with no
                // dash substitution.
                val stockDisplay = if (state.stock == "-1") {
                    stringResource(R.string.vendor_wizard_review_unlimited)
                } else {
                    state.stock
                }
                ReviewRow(
                    label = stringResource(R.string.vendor_product_form_stock),
                    value = stockDisplay,
                )
                // An optional cost price leaves no row at all when blank, instead of showing the
                // dash.
                if (state.costPrice.isNotBlank()) {
                    ReviewRow(
                        label = stringResource(R.string.vendor_product_form_cost_price),
                        value = "${state.costPrice} €",
                    )
                }
                // The strikethrough price is listed only for slow delivery with a non-blank value.
                if (state.isSlowDelivery && state.strikethroughPrice.isNotBlank()) {
                    ReviewRow(
                        label = stringResource(R.string.vendor_wizard_strikethrough_price),
                        value = "${state.strikethroughPrice} €",
                    )
                }
            } else {
                ReviewRow(
                    label = stringResource(R.string.vendor_wizard_review_label_mode),
                    value = stringResource(R.string.vendor_product_form_variants_combinations),
                )
                ReviewRow(
                    label = stringResource(R.string.vendor_product_form_combinations),
                    value = state.combinations.size.toString(),
                )
                // Only combinations whose costPrice parses as a Double are counted. With 5
                // combinations of which 3 hold numbers, the string gets 3 and 5, and text such as
                // "abc" counts as missing. The row is hidden when the count is zero.
                val withCost = state.combinations.count { it.costPrice.toDoubleOrNull() != null }
                if (withCost > 0) {
                    ReviewRow(
                        label = stringResource(R.string.vendor_product_form_cost_price),
                        value = stringResource(
                            R.string.vendor_wizard_review_cost_per_variant,
                            withCost,
                            state.combinations.size,
                        ),
                    )
                }
            }
            // Digital products skip the ship-from and ship-to rows and show a product-type row
            // instead.
            if (!state.isDigital) {
                // The code is looked up in shipsFromLabelMap and falls back to the raw value, so
                // an unmapped code such as "JP" is shown as is. A blank shipsFrom hides the row.
                val shipsFromLabel = shipsFromLabelMap[state.shipsFrom] ?: state.shipsFrom
                if (shipsFromLabel.isNotBlank()) {
                    ReviewRow(
                        label = stringResource(R.string.vendor_product_form_ships_from),
                        value = shipsFromLabel,
                    )
                }
                // Only the number of destination countries is shown, not their names.
                if (state.shipsTo.isNotEmpty()) {
                    ReviewRow(
                        label = stringResource(R.string.vendor_product_form_ships_to),
                        value = stringResource(
                            R.string.vendor_wizard_review_countries_count,
                            state.shipsTo.size,
                        ),
                    )
                }
            } else {
                ReviewRow(
                    label = stringResource(R.string.vendor_wizard_review_label_type),
                    value = stringResource(R.string.vendor_product_form_digital),
                )
            }
            // Tiers de prix grossiste
            val tierType = state.tierType
            // The local copy of tierType lets the compiler treat it as non-null inside this block.
            // Tiers appear only for a grossiste with a tier type and at least one tier.
            if (state.isGrossiste && tierType != null && state.priceTiers.isNotEmpty()) {
                // Tier types other than "percentage" and "fixed" are displayed as their raw
                // string.
                val tierTypeLabel = when (tierType) {
                    "percentage" -> stringResource(R.string.vendor_product_form_tier_percentage)
                    "fixed" -> stringResource(R.string.vendor_product_form_tier_fixed)
                    else -> tierType
                }
                // The header counts every tier in priceTiers, including incomplete ones that the
                // loop below does not list.
                ReviewRow(
                    label = stringResource(R.string.vendor_product_form_tiered_pricing),
                    value = stringResource(
                        R.string.vendor_wizard_review_tiers_count,
                        tierTypeLabel,
                        state.priceTiers.size,
                    ),
                )
                // A tier is listed only when both minQuantity and value are non-blank. With three
                // tiers, one of them half filled, the header says 3 but two lines follow.
                state.priceTiers.forEach { tier ->
                    if (tier.minQuantity.isNotBlank() && tier.value.isNotBlank()) {
                        // Any tier type other than "percentage", including unknown ones, uses the
                        // fixed-amount format.
                        val tierDesc = if (tierType == "percentage") {
                            stringResource(
                                R.string.vendor_wizard_review_tier_pct,
                                tier.minQuantity, tier.value,
                            )
                        } else {
                            stringResource(
                                R.string.vendor_wizard_review_tier_fixed,
                                tier.minQuantity, tier.value,
                            )
                        }
                        // The empty label leaves the 35% label column blank, so tier lines sit
                        // indented under the header row.
                        ReviewRow(label = "", value = tierDesc)
                    }
                }
            }
        }

        // ── Imágenes ─────────────────────────────────────────────────────────
        ReviewSectionCard(
            title = stringResource(R.string.vendor_product_form_images),
            onEdit = { onNavigateToStep(3) },
        ) {
            // The count drives both the icon and its tint: a check in the primary color when at
            // least one image exists, a warning in the error color when there are none.
            val imagesCount = state.images.size
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = if (imagesCount > 0) Icons.Filled.Check else Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (imagesCount > 0) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.error
                    },
                )
                Spacer(Modifier.width(8.dp))
                // The singular string is used only when there is exactly one image. Zero uses the
                // plural string.
                Text(
                    text = if (imagesCount == 1) {
                        stringResource(
                            R.string.vendor_wizard_review_images_added_singular,
                            imagesCount,
                        )
                    } else {
                        stringResource(
                            R.string.vendor_wizard_review_images_added_plural,
                            imagesCount,
                        )
                    },
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        // ── Toggle "Producto activo" ──────────────────────────────────────────
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            border = BorderStroke(
                0.5.dp,
                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
            ),
        ) {
            // The text column takes weight 1f, which pushes the switch to the trailing edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.vendor_wizard_review_product_active),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = stringResource(R.string.vendor_wizard_review_product_active_hint),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch shows state.isActive and only forwards changes to updateIsActive. It
                // flips visually once the view model publishes the updated state.
                Switch(
                    checked = state.isActive,
                    onCheckedChange = { viewModel.updateIsActive(it) },
                )
            }
        }

        // ── Error del servidor ────────────────────────────────────────────────
        if (state.serverError != null) {
            // This card is composed only while serverError is non-null, and it sits just above the
            // publish button.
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
                        imageVector = Icons.Filled.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onErrorContainer,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = state.serverError,
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    )
                }
            }
        }

        // ── Botón publicar ───────────────────────────────────────────────────
        Button(
            onClick = { viewModel.submit() },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = !state.isSubmitting,
        ) {
            // While isSubmitting is true the button is disabled and a spinner replaces its label,
            // so repeated taps cannot call submit again until the flag clears.
            if (state.isSubmitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                // In edit mode the button reads as save, otherwise as publish. Both call the same
                // submit.
                Text(
                    if (state.isEdit) stringResource(R.string.save)
                    else stringResource(R.string.vendor_wizard_publish),
                )
            }
        }

        // Adds room below the button on top of the column's 16.dp padding.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Lightweight section card used in the review screen.
 */
@Composable
internal fun ReviewSectionCard(
    title: String,
    onEdit: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Uses the same shape, color and faint outline as the active-toggle card, so every section
    // looks alike.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
        ),
        border = BorderStroke(
            0.5.dp,
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The title takes weight 1f so the Edit button stays at the end of the row, whatever
            // the title's length.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // onEdit is passed straight through. The caller decides which step it opens.
                TextButton(onClick = onEdit) {
                    Text(stringResource(R.string.edit))
                }
            }
            Spacer(Modifier.height(8.dp))
            // The content runs inside this Column, so rows emitted by the caller stack vertically
            // under the header.
            content()
        }
    }
}

/**
 * A single label/value row in the review summary.
 */
@Composable
internal fun ReviewRow(label: String, value: String) {
    // Label and value split the width 35/65 through their weights. Top alignment keeps the label
    // level with the first line of a value that wraps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(0.35f),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The value is limited to two lines with an ellipsis, so long joined zone lists or
        // descriptions never grow the row beyond that.
        Text(
            text = value,
            modifier = Modifier.weight(0.65f),
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

/** Map of ISO country codes to French names for the review screen. */
private val shipsFromLabelMap = mapOf(
    "FR" to "France",
    "DE" to "Allemagne",
    "ES" to "Espagne",
    "IT" to "Italie",
    "NL" to "Pays-Bas",
    "BE" to "Belgique",
    "PT" to "Portugal",
    "CH" to "Suisse",
    "GB" to "Royaume-Uni",
    "US" to "États-Unis",
    "CA" to "Canada",
)
