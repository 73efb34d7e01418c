/*
 * Hosts a four-step promotion wizard: the screen collects the view model's state, asks it to load
 * the given promo id, and calls onSaved once that state turns into Success. Both the system back
 * and the top-bar arrow go through a quit-without-saving dialog while the form is dirty.
 * PromoWizardContent drives a HorizontalPager with swiping turned off, so pages change only
 * through the step indicator (edit mode only) or the bottom bar. Moving forward also requires
 * validateStep to return no errors for the current page. PromoWizardBottomBar holds no state and
 * draws its buttons and counter purely from the step and total it receives.
 */
package com.m404.app.ui.vendor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.vendor.promo.PromoWizardStep1Code
import com.m404.app.ui.vendor.promo.PromoWizardStep2Conditions
import com.m404.app.ui.vendor.promo.PromoWizardStep3Limits
import com.m404.app.ui.vendor.promo.PromoWizardStep4Review
import com.m404.app.ui.vendor.promo.PromoWizardStepIndicator
import kotlinx.coroutines.launch

/**
 * Used both as the pager's page count and as the bottom bar's total. The when over pages in
 * PromoWizardContent has branches for 0 to 3 only, so changing this value needs matching branches
 * there.
 */
private const val PROMO_WIZARD_PAGE_COUNT = 4

/**
 * Asistente del alta/edición de promociones en 4 pasos, con indicador de pasos arriba y barra de
 * navegación abajo. Con cambios sin guardar, el botón atrás del sistema abre el diálogo
 * "¿salir sin guardar?" en lugar de salir de la pantalla.
 */
@Composable
fun VendorPromoFormScreen(
    promoCodeId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: VendorPromoFormViewModel = viewModel(),
) {
    // The State object itself is handed to VendorPromoFormPaddingContent below, while uiState
    // reads its current value for the logic in this function.
    val uiStateHolder = viewModel.state.collectAsState()
    val uiState by uiStateHolder
    var showExitDialog by remember { mutableStateOf(false) }

    // Keyed on promoCodeId, so load runs on first composition and again only if the id changes. A
    // null id is create mode, which matches the create title chosen in the top bar.
    LaunchedEffect(promoCodeId) { viewModel.load(promoCodeId) }
    // Re-runs on every new uiState value, so onSaved is called each time a Success value arrives.
    LaunchedEffect(uiState) { if (uiState is VendorPromoFormViewModel.UiState.Success) onSaved() }

    val form = uiState as? VendorPromoFormViewModel.UiState.Form
    // Any state other than Form counts as clean, so back presses are not intercepted while the
    // form is not being shown.
    val isDirty = form?.isDirty ?: false

    // When disabled, the system back press falls through to the default handling and leaves the
    // screen.
    BackHandler(enabled = isDirty) { showExitDialog = true }

    // Confirming hides the dialog and then calls onBack. Dismissing only hides it, which keeps the
    // user on the form.
    if (showExitDialog) {
        ConfirmDialog(
            title = stringResource(R.string.vendor_promo_form_unsaved_title),
            message = stringResource(R.string.vendor_promo_form_unsaved_message),
            confirmButtonText = stringResource(R.string.vendor_promo_form_quit),
            dismissText = stringResource(R.string.vendor_promo_form_stay),
            onConfirm = {
                showExitDialog = false
                onBack()
            },
            onDismiss = { showExitDialog = false },
            isDestructive = true,
        )
    }

    // The navigation icon follows the same rule as BackHandler: it opens the dialog when dirty and
    // otherwise calls onBack directly.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(stringResource(if (promoCodeId == null) R.string.vendor_promo_form_create_title else R.string.vendor_promo_form_edit_title))
                },
                navigationIcon = {
                    IconButton(onClick = { if (isDirty) showExitDialog = true else onBack() }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            stringResource(R.string.back)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        VendorPromoFormPaddingContent(uiStateHolder, promoCodeId, viewModel)(padding)
    }
}

@Composable
internal fun PromoWizardContent(
    state: VendorPromoFormViewModel.UiState.Form,
    promoId: String?,
    viewModel: VendorPromoFormViewModel,
    modifier: Modifier = Modifier,
) {
    // The page count is passed as a lambda, and the pager state is remembered across
    // recompositions, so the current step survives state updates.
    val pagerState = rememberPagerState(pageCount = { PROMO_WIZARD_PAGE_COUNT })
    val scope = rememberCoroutineScope()

    // Desde el indicador solo se puede saltar de paso en edición.
    val scrollTo: (Int) -> Unit = { target ->
        if (state.isEditMode) {
            scope.launch { pagerState.animateScrollToPage(target) }
        }
    }
    // The bar only offers Previous from step 1 onward, so the target here is at least 0.
    val goBack: () -> Unit = {
        scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) }
    }
    // Avanza al siguiente paso: valida el paso actual y, si no trae errores, desliza al
    // siguiente. Se evalúa en cada toque para reflejar el estado real de las validaciones.
    val goForward = {
        if (viewModel.validateStep(pagerState.currentPage).isEmpty()) {
            // The target is computed from currentPage when the coroutine runs. For example, on
            // page 1 with an empty error list, it scrolls to 2. Next is hidden on the last page,
            // so the target stays at 3 or below.
            scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
        }
    }

    // The indicator sits on top, and the pager takes the remaining height through weight(1f). The
    // bottom bar stays pinned below it.
    Column(modifier) {
        PromoWizardStepIndicator(
            currentStep = pagerState.currentPage,
            allowNavigation = state.isEditMode,
            onStepClick = scrollTo,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        HorizontalPager(
            state = pagerState,
            /* Sin arrastre: solo se cambia de paso con la barra inferior o el indicador. */
            userScrollEnabled = false,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) { page ->
            /* Cada paso se envuelve en un `Surface` con su propio desplazamiento vertical. */
            Surface(tonalElevation = 2.dp, color = MaterialTheme.colorScheme.surface) {
                // Each step scrolls itself (as PromoWizardStep3Limits does).
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = 16.dp),
                ) {
                    // Maps the page index to a step composable. Only the review step also receives
                    // promoId.
                    when (page) {
                        0 -> PromoWizardStep1Code(state, viewModel)
                        1 -> PromoWizardStep2Conditions(state, viewModel)
                        2 -> PromoWizardStep3Limits(state, viewModel)
                        3 -> PromoWizardStep4Review(state, promoId, viewModel)
                    }
                }
            }
        }

        // Both steps of the bar's navigation go through goBack and goForward, which means the
        // validation check applies to the Next button.
        PromoWizardBottomBar(
            currentStep = pagerState.currentPage,
            totalSteps = PROMO_WIZARD_PAGE_COUNT,
            onPrevious = goBack,
            onNext = goForward,
        )
    }
}

/**
 * Barra inferior del asistente: Anterior (a partir del segundo paso), el contador "N/total" y
 * Siguiente (hasta el penúltimo paso).
 */
@Composable
private fun PromoWizardBottomBar(
    currentStep: Int,
    totalSteps: Int,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // On step 0 a 1 dp spacer takes the place of Previous. This keeps three children in
            // the row, so SpaceBetween keeps the counter in the middle instead of pushing it to
            // the left edge.
            if (currentStep > 0) {
                OutlinedButton(onClick = onPrevious) { Text(stringResource(R.string.vendor_wizard_previous)) }
            } else {
                Spacer(modifier = Modifier.width(1.dp))
            }

            // Displays the step as 1-based. For example, currentStep 0 with totalSteps 4 shows
            // "1/4".
            Text(
                text = "${currentStep + 1}/$totalSteps",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // With totalSteps 4, Next is shown on steps 0 to 2. On step 3 a spacer replaces it to
            // keep the same three-slot layout.
            if (currentStep < totalSteps - 1) {
                Button(onClick = onNext) { Text(stringResource(R.string.onboarding_next)) }
            } else {
                Spacer(modifier = Modifier.width(1.dp))
            }
        }
    }
}
