/*
 * Runs the create/edit flow for a vendor zone as a paged wizard whose steps depend on the mode
 * ("standard", "pickup" or "express"). VendorZoneFormScreen collects the view model's state, asks
 * it to initialize from zoneId and mode, and passes a Form state to ZoneWizardContent. It calls
 * onSaved when the state becomes Success. ZoneWizardContent builds the step labels and a pager
 * that users cannot swipe, then maps each page index to a step composable; ZoneWizardBottomBar
 * moves back freely but forward only after viewModel.validateStep returns no errors. The current
 * page lives in pagerState inside the composition, and the step indicator, the review step's jump
 * callback and the bottom bar all read or move it.
 */
package com.m404.app.ui.vendor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.m404.app.R
import com.m404.app.ui.vendor.zonewizard.ZoneWizardStep1Name
import com.m404.app.ui.vendor.zonewizard.ZoneWizardStep2Express
import com.m404.app.ui.vendor.zonewizard.ZoneWizardStep2Pickup
import com.m404.app.ui.vendor.zonewizard.ZoneWizardStep2Standard
import com.m404.app.ui.vendor.zonewizard.ZoneWizardStep3Schedules
import com.m404.app.ui.vendor.zonewizard.ZoneWizardStepIndicator
import com.m404.app.ui.vendor.zonewizard.ZoneWizardStepReview

import kotlinx.coroutines.launch

/**
 * Vendor shipping zone create/edit wizard.
 *
 * Standard zone:   Step 1 name → Step 2 countries → Step 3 review
 * Pickup zone:     Step 1 name → Step 2 store location → Step 3 hours → Step 4 review
 * Express zone:    Step 1 name → Step 2 zone → Step 3 delivery schedules → Step 4 review
 */
@Composable
fun VendorZoneFormScreen(
    zoneId: String?,
    mode: String,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: VendorZoneFormViewModel = viewModel(),
) {
    // Each new state value recomposes the screen; the same value picks the title, triggers the
    // Success callback and chooses what AnimatedContent shows.
    val state by viewModel.state.collectAsState()

    // Keyed on zoneId and mode, so initialize runs when the screen enters composition and again
    // only if either argument changes, not on ordinary recompositions.
    LaunchedEffect(zoneId, mode) { viewModel.initialize(zoneId, mode) }

    // Restarts whenever state changes, so onSaved runs each time the state turns into Success; any
    // other state does nothing here.
    LaunchedEffect(state) {
        if (state is VendorZoneFormViewModel.UiState.Success) onSaved()
    }

    // Edit versus create is decided only by whether a zoneId was passed, not by anything in the
    // view model state.
    val isEdit = zoneId != null
    // Uses the mode held by the Form state once there is one; in any other state it falls back to
    // the mode argument, so the title is set before the form appears.
    val currentMode = (state as? VendorZoneFormViewModel.UiState.Form)?.mode ?: mode
    val title =
        if (isEdit) {
            // Any mode other than "pickup" or "express" gets the standard title, and the create
            // branch below follows the same rule.
            when (currentMode) {
                "pickup" -> stringResource(R.string.vendor_zone_form_pickup_title_edit)
                "express" -> stringResource(R.string.vendor_zone_form_express_title_edit)
                else -> stringResource(R.string.vendor_zone_form_standard_title_edit)
            }
        } else {
            when (currentMode) {
                "pickup" -> stringResource(R.string.vendor_zone_form_pickup_title_create)
                "express" -> stringResource(R.string.vendor_zone_form_express_title_create)
                else -> stringResource(R.string.vendor_zone_form_standard_title_create)
            }
        }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { padding ->
        AnimatedContent(
            targetState = state,
            transitionSpec = {
                fadeIn(tween(70)) togetherWith fadeOut(tween(70))
            },
            label = "zone-form-state",
            contentKey = { it::class },
        ) { formState ->

            when (formState) {

                is VendorZoneFormViewModel.UiState.Form -> {
                    // Only a Form state draws anything; every other state leaves the body blank.
                    // Because contentKey is the state's class, the 70 ms fade plays only when the
                    // state type changes, not on each Form update. The Scaffold padding is applied
                    // here so the wizard sits below the top bar.
                    ZoneWizardContent(
                        form = formState,
                        viewModel = viewModel,
                        isEdit = isEdit,
                        modifier = Modifier.padding(padding),
                    )
                }

                else -> {}
            }
        }
    }
}

// ── Wizard content (orchestrator) ──

@Composable
internal fun ZoneWizardContent(
    form: VendorZoneFormViewModel.UiState.Form,
    viewModel: VendorZoneFormViewModel,
    isEdit: Boolean,
    modifier: Modifier = Modifier,
) {
    // Step labels per mode
    val stepLabels =
        when (form.mode) {
            "pickup" ->
                listOf(
                    R.string.vendor_zone_step_name, R.string.vendor_zone_step_location,
                    R.string.vendor_zone_step_hours, R.string.vendor_zone_step_review,
                ).map { stringResource(it) }
            "express" ->
                listOf(
                    R.string.vendor_zone_step_name, R.string.vendor_zone_step_zone,
                    R.string.vendor_zone_step_schedules, R.string.vendor_zone_step_review,
                ).map { stringResource(it) }
            else ->
                listOf(
                    R.string.vendor_zone_step_name, R.string.vendor_zone_step_countries,
                    R.string.vendor_zone_step_review,
                ).map { stringResource(it) }
        }

    // Gives 3 for standard and for any unknown mode, and 4 for pickup and express. The pager's
    // page count and the bottom bar's counter both come from this value.
    val totalSteps = stepLabels.size

    // HorizontalPager with user scrolling disabled — navigation via Next/Back buttons only
    val pagerState = rememberPagerState(pageCount = { totalSteps })
    // Scope tied to this composition; page animations started from the indicator, the review step
    // or the bottom bar are cancelled if the wizard leaves the screen.
    val scope = rememberCoroutineScope()

    // The pager has weight 1f, so it fills the height left between the step indicator and the
    // bottom bar.
    Column(modifier = modifier) {

        // ── Step indicator ──
        ZoneWizardStepIndicator(
            stepLabels = stepLabels,
            currentStep = pagerState.currentPage,
            clickable = isEdit,
            onStepClick = { step ->
                if (isEdit) scope.launch { pagerState.animateScrollToPage(step) }
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )

        // ── Step content via HorizontalPager ──
        HorizontalPager(
            state = pagerState,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
            userScrollEnabled = false,
        ) { page ->

            when (form.mode) {

                "standard" ->
                    when (page) {
                        // Step 1: Zone Name (common)
                        0 -> ZoneWizardStep1Name(form, viewModel)
                        // Step 2: Countries
                        1 -> ZoneWizardStep2Standard(form, viewModel)
                        // Step 3: Review
                        2 ->
                            ZoneWizardStepReview(
                                form,
                                viewModel,
                                onNavigateToStep = { step ->
                                    scope.launch { pagerState.animateScrollToPage(step) }
                                },
                            )
                    }

                "pickup" ->
                    when (page) {
                        // Step 1: Zone Name (common)
                        0 -> ZoneWizardStep1Name(form, viewModel)
                        // Step 2: Store Location
                        1 -> ZoneWizardStep2Pickup(form, viewModel)
                        // Step 3: Business Hours
                        2 -> ZoneWizardStep3Schedules(form, viewModel)
                        // Step 4: Review
                        3 ->
                            ZoneWizardStepReview(
                                form,
                                viewModel,
                                onNavigateToStep = { step ->
                                    scope.launch { pagerState.animateScrollToPage(step) }
                                },
                            )
                    }

                "express" ->
                    when (page) {
                        // Step 1: Zone Name (common)
                        0 -> ZoneWizardStep1Name(form, viewModel)
                        // Step 2: Zone
                        1 -> ZoneWizardStep2Express(form, viewModel)
                        // Step 3: Delivery Schedules
                        2 -> ZoneWizardStep3Schedules(form, viewModel)
                        // Step 4: Review
                        3 ->
                            ZoneWizardStepReview(
                                form,
                                viewModel,
                                onNavigateToStep = { step ->
                                    scope.launch { pagerState.animateScrollToPage(step) }
                                },
                            )
                    }
            }
        }

        // ── Bottom navigation bar ──
        ZoneWizardBottomBar(
            currentStep = pagerState.currentPage,
            totalSteps = totalSteps,
            onPrevious = {
                scope.launch {
                    // The Previous button is shown only when currentPage is above 0, so the target
                    // is never negative; on page 2 this scrolls to page 1.
                    pagerState.animateScrollToPage(pagerState.currentPage - 1)
                }
            },
            onNext = {
                val errors = viewModel.validateStep(pagerState.currentPage)
                if (errors.isEmpty()) {
                    // The view model checks the step using the pager's page index, so index 0 is
                    // the name step in every mode. When validateStep returns any error, nothing
                    // here changes the page.
                    scope.launch {
                        // Next is hidden on the last page, so the target stays within totalSteps;
                        // in pickup mode, a valid page 1 (store location) moves on to page 2
                        // (hours).
                        pagerState.animateScrollToPage(pagerState.currentPage + 1)
                    }
                }
            },
        )
    }
}

// ── Bottom navigation bar ──

@Composable
private fun ZoneWizardBottomBar(
    currentStep: Int,
    totalSteps: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    // The 8 dp shadow sets the bar apart from the pager content scrolling above it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        // SpaceBetween spreads exactly three children: the back slot, the counter and the next
        // slot. The counter shows the page as 1-based, so page 0 of a four-step wizard reads
        // "1/4".
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Back button (hidden on first step)
            if (currentStep > 0) {
                // Calls the onPrevious lambda, which scrolls one page back without any validation.
                OutlinedButton(onClick = onPrevious) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.vendor_zone_previous))
                }
            } else {
                // A 1 dp placeholder keeps three children in the row, so on the first step the
                // counter stays between the ends instead of moving to the start.
                Spacer(Modifier.width(1.dp))
            }

            // Step counter
            Text(
                text = "${currentStep + 1}/$totalSteps",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )

            // Next button (hidden on last step)
            if (currentStep < totalSteps - 1) {
                // Shown while currentStep is below totalSteps - 1; for a standard zone (3 steps)
                // that means pages 0 and 1, and the review page has no Next.
                Button(onClick = onNext) {
                    Text(stringResource(R.string.vendor_zone_next))
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                }
            } else {
                // Same placeholder as the back slot; on the last step it keeps the counter away
                // from the end edge.
                Spacer(Modifier.width(1.dp))
            }
        }
    }
}
