/*
 * Drives a product's create-or-edit form as a five-step wizard whose whole content is the UiState
 * flow of VendorProductFormViewModel. The screen triggers the first load, moves on when the state
 * becomes Success, and guards leaving while the form is dirty. Each step reads fields and
 * per-field errors from UiState.Form and sends every edit straight back to a view model method, so
 * the next state redraws the step. The current step index lives only in ProductWizardContent.
 * Images take a fixed path: picker, then crop activity, then the cropped file's bytes into
 * addImage.
 */
package com.m404.app.ui.vendor

import android.app.Activity
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.crop.CropActivity
import com.m404.app.crop.CropConfig
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.vendor.VendorProductFormViewModel.UiState
import com.m404.app.ui.vendor.wizard.ProductWizardStepIndicator
import com.m404.app.ui.vendor.wizard.WizardStep5Review

/** Steps of the wizard, as ProductWizardStepIndicator labels them: info, shipping, pricing, images, review. */
private const val WIZARD_PAGE_COUNT = 5

/** The product form: creates a product (productId null) or edits one, in five steps; onSaved follows a saved product. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorProductFormScreen(
    productId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: VendorProductFormViewModel = viewModel(),
) {
    // Every new value of the view model's state recomposes the screen; the first frame uses the
    // flow's current value.
    val uiState by viewModel.state.collectAsState()
    // Both dialog flags use remember and not rememberSaveable, so a configuration change closes an
    // open help sheet or exit dialog.
    var showHelp by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }
    // The context opens the cropped file's stream and builds the crop intent in the launchers
    // below.
    val context = LocalContext.current

    // Keyed on productId, so a different id starts the effect again; it reads
    // viewModel.state.value and not uiState to check the state at the moment the effect runs.
    LaunchedEffect(productId) {
        // Loads only from Loading, so a recomposition or a kept view model does not wipe a form in progress.
        if (viewModel.state.value is UiState.Loading) {
            if (productId != null) viewModel.loadForEdit(productId) else viewModel.loadForCreate()
        }
    }
    // This runs whenever uiState changes to a value unequal to the previous one, so a Success
    // state triggers navigation once and not on every recomposition.
    LaunchedEffect(uiState) { if (uiState is UiState.Success) onSaved() }

    // A cancelled crop or any result other than RESULT_OK adds nothing, and a result without a Uri
    // under "result_uri" adds nothing either.
    val cropLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // From API 33 the typed getParcelableExtra overload is used; older releases need the
        // deprecated untyped call.
        val croppedUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            result.data?.getParcelableExtra("result_uri", Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            result.data?.getParcelableExtra<Uri>("result_uri")
        }
        // An unreadable crop result adds no image.
        val bytes = croppedUri?.let { runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }.getOrNull() }
        // The whole file is read into memory and sent as JPEG with a name made from the current
        // time in milliseconds, so two crops in the same millisecond would share a name.
        if (bytes != null) viewModel.addImage(bytes, "product_${System.currentTimeMillis()}.jpeg", "image/jpeg")
    }
    // A picked image always passes through the crop screen; only the cropped result reaches the view model.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { cropLauncher.launch(CropActivity.createIntent(context, it, CropConfig.ProductImage)) }
    }

    // The help sheet is chosen by a fixed screen key and closes itself through onDismiss.
    if (showHelp) HelpBottomSheet(screenKey = "vendor/products/form", onDismiss = { showHelp = false })

    // Outside Form there is nothing to lose, so back leaves without asking.
    val hasChanges = (uiState as? UiState.Form)?.isDirty == true
    // While this handler is disabled, system back goes to whatever other handler is registered,
    // and this screen does not call onBack itself.
    BackHandler(enabled = hasChanges) { showExitDialog = true }
    if (showExitDialog) {
        // Confirming closes the dialog before calling onBack. Dismissing only closes it and leaves
        // the form as it was.
        ConfirmDialog(
            title = stringResource(R.string.vendor_product_form_unsaved_title),
            message = stringResource(R.string.vendor_product_form_unsaved_message),
            confirmButtonText = stringResource(R.string.vendor_product_form_unsaved_quit),
            dismissText = stringResource(R.string.vendor_product_form_unsaved_stay),
            onConfirm = { showExitDialog = false; onBack() },
            onDismiss = { showExitDialog = false },
            isDestructive = true,
        )
    }

    // The title picks edit or new from productId alone, not from the loaded state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(if (productId != null) R.string.vendor_product_form_edit_title else R.string.vendor_product_form_new_title))
                },
                navigationIcon = {
                    IconButton(onClick = { if (hasChanges) showExitDialog = true else onBack() }) {
                        // The arrow uses the same dirty test as BackHandler, so the toolbar and
                        // system back ask in the same cases.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = { showHelp = true }) { Icon(Icons.Outlined.HelpOutline, contentDescription = "Aide") }
                },
            )
        },
    ) { padding ->
        // Keyed on the state's class: field edits inside Form do not fade the content.
        AnimatedContent(
            targetState = uiState,
            transitionSpec = { fadeIn(tween(70)) togetherWith fadeOut(tween(70)) },
            label = "product-form-state",
            contentKey = { it::class },
        ) { state -> VendorProductFormAnimatedContent(state, padding, viewModel, imagePickerLauncher, productId) }
    }
}

/** The five steps of the form; Next runs the step's checks, and the last step publishes (WizardStep5Review). */
@Composable
internal fun ProductWizardContent(
    form: UiState.Form,
    viewModel: VendorProductFormViewModel,
    onPickImages: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The step index, 0 to 4, is remembered here and not in the view model. It starts again at 0
    // whenever this composable leaves the composition.
    var step by remember { mutableIntStateOf(0) }
    Column(modifier) {
        // An edit may jump to any step; a new product goes through each step's checks.
        ProductWizardStepIndicator(currentStep = step, stepsClickable = form.isEdit, fn = { step = it })
        // The review scrolls by itself; the other steps scroll here.
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // Index 4 is the last page, the review.
            if (step == WIZARD_PAGE_COUNT - 1) {
                // The review can send the user back to any earlier step through onNavigateToStep.
                WizardStep5Review(form, viewModel, onNavigateToStep = { step = it })
            } else {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The else branch covers index 3, the images step.
                    when (step) {
                        0 -> ProductInfoStep(form, viewModel)
                        1 -> ProductShippingStep(form, viewModel)
                        2 -> ProductPricingStep(form, viewModel)
                        else -> ProductImagesStep(form, viewModel, onPickImages)
                    }
                }
            }
        }
        // A server error is shown whatever the current step is, between the page and the bottom
        // bar.
        form.serverError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        // The bottom bar stays fixed below the weighted page area, so it never scrolls away.
        Surface(Modifier.fillMaxWidth(), shadowElevation = 8.dp) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // On step 0 a 1 dp spacer takes the Previous button's place, so SpaceBetween still
                // keeps the counter between two children.
                if (step > 0) OutlinedButton(onClick = { step-- }) { Text(stringResource(R.string.vendor_wizard_previous)) }
                else Spacer(Modifier.width(1.dp))
                // The index is zero-based, so step 2 shows "3/5".
                Text("${step + 1}/$WIZARD_PAGE_COUNT", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // There is no Next on the review page; publishing from there is left to
                // WizardStep5Review.
                if (step < WIZARD_PAGE_COUNT - 1) {
                    // validateStep returns errors keyed by field name. From pricing (2) with a
                    // ships_from error, the wizard goes back to 1. With only a price error it
                    // stays on 2, and with no errors it moves to 3.
                    Button(onClick = {
                        val errors = viewModel.validateStep(step)
                        // The pricing step also checks the shipping country, which the step before asks for.
                        if ("ships_from" in errors) step = 1 else if (errors.isEmpty()) step++
                    }) { Text(stringResource(R.string.onboarding_next)) }
                } else Spacer(Modifier.width(1.dp))
            }
        }
    }
}

/**
 * Wraps the text field so that a non-null error both turns the field red and replaces the
 * supporting text. The label is a string resource id. The number flag only switches to a decimal
 * keyboard and does not filter what is typed. A multi-line field shows at least three lines.
 */
@Composable
private fun FormField(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    error: String?,
    number: Boolean = false,
    singleLine: Boolean = true,
    supporting: String? = null,
) = OutlinedTextField(
    value = value,
    onValueChange = onChange,
    label = { Text(stringResource(label)) },
    isError = error != null,
    supportingText = (error ?: supporting)?.let { { Text(it) } },
    singleLine = singleLine,
    minLines = if (singleLine) 1 else 3,
    keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    modifier = Modifier.fillMaxWidth(),
)

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ProductInfoStep(form: UiState.Form, viewModel: VendorProductFormViewModel) {
    // Fields find their messages in form.errors by the keys the view model uses, here "title",
    // "description" and "category_id".
    FormField(form.title, viewModel::updateTitle, R.string.vendor_product_form_product_title, form.errors["title"])
    FormField(form.description, viewModel::updateDescription, R.string.vendor_wizard_description_label, form.errors["description"], singleLine = false)
    Text(stringResource(R.string.vendor_product_form_category), style = MaterialTheme.typography.titleSmall)
    // A chip shows as selected when its id equals form.categoryId, so only one looks selected at a
    // time. What a tap on the selected chip does is decided by updateCategoryId.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (category in form.categories) {
            FilterChip(
                selected = form.categoryId == category.id,
                onClick = { viewModel.updateCategoryId(category.id) },
                label = { Text(category.name) },
            )
        }
    }
    // The chips have no error state of their own, so the category error is shown as a separate
    // line below them.
    form.errors["category_id"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ProductShippingStep(form: UiState.Form, viewModel: VendorProductFormViewModel) {
    val context = LocalContext.current
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { viewModel.setDigitalFile(it, context) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.vendor_product_form_digital), Modifier.weight(1f))
        // The switch decides which branch below is drawn: the digital file or the physical
        // shipping fields.
        Switch(checked = form.isDigital, onCheckedChange = viewModel::updateIsDigital)
    }
    if (form.isDigital) {
        // The file is optional: a picked one replaces the one already on the server.
        Text(stringResource(R.string.vendor_wizard_digital_file_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.vendor_wizard_digital_hint), style = MaterialTheme.typography.bodySmall)
        (form.digitalFile?.fileName ?: form.existingDigitalFile?.fileName)?.let { Text(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val hasFile = form.digitalFile != null || form.existingDigitalFile != null
            OutlinedButton(onClick = { filePicker.launch("*/*") }) {
                Text(stringResource(if (hasFile) R.string.vendor_wizard_replace else R.string.vendor_wizard_choose_file))
            }
            // Delete is offered only for a newly picked file; the server's file has no delete
            // button here.
            if (form.digitalFile != null) TextButton(onClick = viewModel::removeDigitalFile) { Text(stringResource(R.string.delete)) }
        }
        form.errors["digital_file"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    } else {
        // This branch shows only when the product is not digital. The weight field passes null, so
        // it never shows an error.
        FormField(form.shipsFrom, viewModel::updateShipsFrom, R.string.vendor_product_form_ships_from, form.errors["ships_from"])
        FormField(form.weightGrams, viewModel::updateWeightGrams, R.string.vendor_product_form_weight, null, number = true)
        // Delivery modes exclude each other; express is offered once the shop has express zones.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Standard has no flag of its own: it shows as selected when neither slow nor express
            // is set. Each chip passes its mode as a string to selectDeliveryMode.
            FilterChip(selected = !form.isSlowDelivery && !form.isExpressDelivery, onClick = { viewModel.selectDeliveryMode("standard") },
                label = { Text(stringResource(R.string.vendor_wizard_review_standard_delivery)) })
            FilterChip(selected = form.isSlowDelivery, onClick = { viewModel.selectDeliveryMode("slow") },
                label = { Text(stringResource(R.string.vendor_wizard_review_slow_delivery)) })
            // With no express zones the express chip is hidden. An express flag that is already
            // set still shows its hint and zone list below.
            if (form.availableExpressZones.isNotEmpty()) {
                FilterChip(selected = form.isExpressDelivery, onClick = { viewModel.selectDeliveryMode("express") },
                    label = { Text(stringResource(R.string.vendor_product_form_express_delivery)) })
            }
        }
        if (form.isSlowDelivery) Text(stringResource(R.string.vendor_wizard_strikethrough_hint), style = MaterialTheme.typography.bodySmall)
        if (form.isExpressDelivery) {
            Text(stringResource(R.string.vendor_product_form_express_hint), style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (zone in form.availableExpressZones) {
                    // A chip is selected when its zone id is in expressZoneIds. An inactive zone's
                    // chip is disabled but keeps showing an earlier selection.
                    FilterChip(selected = zone.id in form.expressZoneIds, onClick = { viewModel.toggleExpressZone(zone.id) },
                        enabled = zone.isActive, label = { Text(zone.name) })
                }
            }
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ProductPricingStep(form: UiState.Form, viewModel: VendorProductFormViewModel) {
    Text(stringResource(R.string.vendor_product_form_pricing_mode), style = MaterialTheme.typography.titleSmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The pricing mode is compared with the strings "simple" and "variants". Any other value
        // selects neither chip and falls to the attributes branch below.
        FilterChip(selected = form.pricingMode == "simple", onClick = { viewModel.updatePricingMode("simple") },
            label = { Text(stringResource(R.string.vendor_product_form_simple_price)) })
        FilterChip(selected = form.pricingMode == "variants", onClick = { viewModel.updatePricingMode("variants") },
            label = { Text(stringResource(R.string.vendor_product_form_variants_combinations)) })
    }
    if (form.pricingMode == "simple") {
        FormField(form.price, viewModel::updatePrice, R.string.vendor_product_form_price_eur, form.errors["price"], number = true)
        FormField(form.stock, viewModel::updateStock, R.string.vendor_product_form_stock, form.errors["stock"], number = true,
            supporting = stringResource(R.string.vendor_product_form_stock_hint))
        // The cost price is optional and passes null, so it shows no error.
        FormField(form.costPrice, viewModel::updateCostPrice, R.string.vendor_product_form_cost_price_optional, null, number = true)
        // In simple mode the optional variants are listed under the price, stock and cost fields.
        ProductVariantsSection(form, viewModel)
    } else {
        ProductAttributesSection(form, viewModel)
    }
    // The strikethrough price is offered only with slow delivery, and its hint changes with the
    // pricing mode.
    if (form.isSlowDelivery) {
        FormField(form.strikethroughPrice, viewModel::updateStrikethroughPrice, R.string.vendor_wizard_strikethrough_price_eur,
            form.errors["strikethrough_price"], number = true,
            supporting = stringResource(if (form.pricingMode == "simple") R.string.vendor_wizard_strikethrough_hint else R.string.vendor_wizard_strikethrough_variants_hint))
    }
    // Tiered pricing is shown only when isGrossiste is set, in either pricing mode.
    if (form.isGrossiste) ProductTiersSection(form, viewModel)
}

/** Simple mode's optional variants: each a name, a price added to the base price, and its stock. */
@Composable
private fun ProductVariantsSection(form: UiState.Form, viewModel: VendorProductFormViewModel) {
    Text(stringResource(R.string.vendor_product_form_variants_optional), style = MaterialTheme.typography.titleSmall)
    // Each row's callbacks capture variant.localId, so an edit reaches the right variant even
    // after another row is removed.
    for (variant in form.variants) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Column(Modifier.weight(1f)) {
                // The variant fields pass null errors, so no message shows on these rows.
                FormField(variant.name, { viewModel.updateVariantName(variant.localId, it) }, R.string.vendor_product_form_name, null)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Box(Modifier.weight(1f)) { FormField(variant.priceModifier, { viewModel.updateVariantPrice(variant.localId, it) }, R.string.vendor_product_form_price_modifier, null, number = true) }
                    Box(Modifier.weight(1f)) { FormField(variant.stock, { viewModel.updateVariantStock(variant.localId, it) }, R.string.vendor_product_form_stock, null, number = true) }
                }
            }
            IconButton(onClick = { viewModel.removeVariant(variant.localId) }) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.vendor_product_form_delete_variant))
            }
        }
    }
    // Unlike tiers and images, this screen puts no cap on the number of variants.
    OutlinedButton(onClick = viewModel::addVariant) { Text(stringResource(R.string.vendor_product_form_add_variant)) }
}

/** Variants mode: the attributes and their values, then one price, stock and switch per generated combination. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ProductAttributesSection(form: UiState.Form, viewModel: VendorProductFormViewModel) {
    Text(stringResource(R.string.vendor_product_form_attributes), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(R.string.vendor_product_form_attributes_hint), style = MaterialTheme.typography.bodySmall)
    for (attribute in form.attributes) {
        // The draft value is keyed by the attribute's localId. If removing an earlier attribute
        // shifts this row's slot, the draft resets to empty instead of showing another attribute's
        // text.
        var newValue by remember(attribute.localId) { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                FormField(attribute.name, { viewModel.updateAttributeName(attribute.localId, it) }, R.string.vendor_product_form_attr_name, null,
                    supporting = stringResource(R.string.vendor_product_form_attr_placeholder))
            }
            // Attributes and their values are addressed by localId, like variants.
            IconButton(onClick = { viewModel.removeAttribute(attribute.localId) }) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.vendor_product_form_delete_attribute))
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (value in attribute.values) {
                // A tap on a value takes it off the attribute.
                FilterChip(selected = true, onClick = { viewModel.removeAttributeValue(attribute.localId, value) }, label = { Text(value) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                FormField(newValue, { newValue = it }, R.string.vendor_product_form_new_value, null,
                    supporting = stringResource(R.string.vendor_product_form_new_value_placeholder))
            }
            // The typed text goes to addAttributeValue as it is, and the draft is cleared after
            // every tap whatever the view model does with it.
            TextButton(onClick = { viewModel.addAttributeValue(attribute.localId, newValue); newValue = "" }) {
                Text(stringResource(R.string.vendor_product_form_add_value))
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = viewModel::addAttribute) { Text(stringResource(R.string.vendor_product_form_add_attribute)) }
        // Combinations change only when this button is tapped. Editing attributes or values does
        // not regenerate them from here.
        Button(onClick = viewModel::generateCombinations) { Text(stringResource(R.string.vendor_product_form_generate_combinations)) }
    }
    if (form.combinations.isNotEmpty()) {
        // The header appears only when combinations exist, and it formats their count into the
        // string resource.
        Text(stringResource(R.string.vendor_product_form_combinations_count, form.combinations.size), style = MaterialTheme.typography.titleSmall)
    }
    // Unlike variants, combinations are addressed by list index, so each index refers to the list
    // as it was last generated.
    form.combinations.forEachIndexed { index, combination ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The row text comes from the combination's own label().
            Text(combination.label(), Modifier.weight(1f))
            Text(stringResource(R.string.vendor_product_form_active))
            // The switch passes only the index, so toggleCombinationActive decides the new value.
            Switch(checked = combination.isActive, onCheckedChange = { viewModel.toggleCombinationActive(index) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Box(Modifier.weight(1f)) { FormField(combination.price, { viewModel.updateCombinationPrice(index, it) }, R.string.vendor_product_form_price_eur, null, number = true) }
            Box(Modifier.weight(1f)) { FormField(combination.stock, { viewModel.updateCombinationStock(index, it) }, R.string.vendor_product_form_stock, null, number = true) }
        }
    }
    // Only one error covers every combination, under the key "combinations", shown after the last
    // row.
    form.errors["combinations"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

/** A wholesaler's tiered pricing: none, a percentage off or a fixed unit price from each minimum quantity. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun ProductTiersSection(form: UiState.Form, viewModel: VendorProductFormViewModel) {
    Text(stringResource(R.string.vendor_product_form_tiered_pricing), style = MaterialTheme.typography.titleSmall)
    Text(stringResource(R.string.vendor_product_form_tiered_pricing_hint), style = MaterialTheme.typography.bodySmall)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null tier type stands for no tiered pricing; "percentage" and "fixed" are the other
        // two choices.
        for ((type, label) in listOf(null to R.string.vendor_product_form_tier_none, "percentage" to R.string.vendor_product_form_tier_percentage,
            "fixed" to R.string.vendor_product_form_tier_fixed)) {
            FilterChip(selected = form.tierType == type, onClick = { viewModel.updateTierType(type) }, label = { Text(stringResource(label)) })
        }
    }
    // With no tier type the function returns here, so no tier rows or add button are drawn;
    // everything drawn above stays.
    if (form.tierType == null) return
    for (tier in form.priceTiers) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Tiers are addressed by localId. Their fields pass null errors, so no message shows
            // on these rows.
            Box(Modifier.weight(1f)) { FormField(tier.minQuantity, { viewModel.updateTierMinQuantity(tier.localId, it) }, R.string.vendor_product_form_min_qty, null, number = true) }
            Box(Modifier.weight(1f)) {
                // The value field's label follows the tier type: a discount percentage, or a unit
                // price for "fixed".
                FormField(tier.value, { viewModel.updateTierValue(tier.localId, it) },
                    if (form.tierType == "percentage") R.string.vendor_product_form_discount_pct else R.string.vendor_wizard_header_unit_price, null, number = true)
            }
            IconButton(onClick = { viewModel.removePriceTier(tier.localId) }) {
                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.vendor_wizard_delete_tier))
            }
        }
    }
    // The button stays enabled while there are fewer than ten tiers, so going from nine to ten is
    // allowed and then it turns off.
    OutlinedButton(onClick = viewModel::addPriceTier, enabled = form.priceTiers.size < 10) { Text(stringResource(R.string.vendor_product_form_add_tier)) }
}

@Composable
private fun ProductImagesStep(form: UiState.Form, viewModel: VendorProductFormViewModel, onPickImages: () -> Unit) {
    Text(stringResource(R.string.vendor_product_form_images), style = MaterialTheme.typography.titleSmall)
    form.images.forEachIndexed { index, image ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The row shows the file name, then the URL, then the one-based position, so a third
            // image with neither shows "3".
            Text(image.fileName ?: image.url ?: "${index + 1}", Modifier.weight(1f))
            // The primary image shows the label as text; every other image gets a button with the
            // same text that makes it the primary one.
            if (image.isPrimary) Text(stringResource(R.string.vendor_product_form_primary_image), color = MaterialTheme.colorScheme.primary)
            else TextButton(onClick = { viewModel.setPrimaryImage(image.localId) }) { Text(stringResource(R.string.vendor_product_form_primary_image)) }
            // Removal goes by localId, so it is not affected by the image's position in the list.
            IconButton(onClick = { viewModel.removeImage(image.localId) }) { Icon(Icons.Filled.Delete, contentDescription = null) }
        }
    }
    // Adding is disabled once ten images are listed; this check is on the button only.
    OutlinedButton(onClick = onPickImages, enabled = form.images.size < 10) { Text(stringResource(R.string.vendor_product_form_add_image)) }
    // The images error shows below the add button.
    form.errors["images"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
