package com.m404.app.ui.vendor

import android.app.Activity
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.m404.app.R
import com.m404.app.crop.CropActivity
import com.m404.app.crop.CropConfig
import com.m404.app.ui.components.ConfirmDialog
import com.m404.app.ui.components.HelpBottomSheet
import com.m404.app.ui.vendor.wizard.ProductWizardStepIndicator
import kotlinx.coroutines.launch

private const val WIZARD_PAGE_COUNT = 5

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VendorProductFormScreen(
    productId: String?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: VendorProductFormViewModel = viewModel(),
) {
    val uiState by viewModel.state.collectAsState()
    var showHelp by remember { mutableStateOf(false) }
    var showExitDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    LaunchedEffect(productId) {
        // Loading only from the Loading state keeps a recomposition or a restored ViewModel from
        // reloading and overwriting a form already in progress.
        if (viewModel.state.value is VendorProductFormViewModel.UiState.Loading) {
            if (productId != null) viewModel.loadForEdit(productId) else viewModel.loadForCreate()
        }
    }

    // Success is reported once per state change, because the effect restarts only when uiState
    // changes.
    LaunchedEffect(uiState) {
        if (uiState is VendorProductFormViewModel.UiState.Success) onSaved()
    }

    val cropLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // API 33 added the typed getParcelableExtra, and the untyped overload is deprecated
            // there, so older devices take the else branch.
            val croppedUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result.data?.getParcelableExtra("result_uri", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                result.data?.getParcelableExtra<Uri>("result_uri")
            }
            if (croppedUri != null) {
                try {
                    // The whole cropped file is read into memory, and a null stream adds no image.
                    val bytes = context.contentResolver.openInputStream(croppedUri)?.readBytes()
                    if (bytes != null) {
                        // The millisecond timestamp gives each added image a distinct name within
                        // a session.
                        viewModel.addImage(bytes, "product_${System.currentTimeMillis()}.jpeg", "image/jpeg")
                    }
                } catch (e: Exception) {
                    // An unreadable crop result is ignored
                }
            }
        }
    }

    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // A picked image always passes through the crop screen first, and only the cropped
            // result reaches the ViewModel.
            val intent = CropActivity.createIntent(context, it, CropConfig.ProductImage)
            cropLauncher.launch(intent)
        }
    }

    val isEdit = productId != null

    if (showHelp) HelpBottomSheet(screenKey = "vendor/products/form", onDismiss = { showHelp = false })

    val currentForm = uiState as? VendorProductFormViewModel.UiState.Form
    // Outside the Form state hasChanges is false, so back during Loading, Error or Success leaves
    // without asking.
    val hasChanges = currentForm?.isDirty() == true

    // System back: confirm if dirty
    BackHandler(enabled = hasChanges) { showExitDialog = true }

    // Exit confirmation dialog
    if (showExitDialog) {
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

    // AnimatedContent is keyed on the state's class, so field edits inside Form do not fade the
    // content and only moves between Loading, Error, Form and Success animate.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isEdit) stringResource(R.string.vendor_product_form_title_edit) else stringResource(R.string.vendor_product_form_title_create)) },
                navigationIcon = {
                    IconButton(onClick = { if (hasChanges) showExitDialog = true else onBack() }) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.common_back))
                    }
                },
                actions = {
                    IconButton(onClick = { showHelp = true }) {
                        Icon(Icons.Outlined.HelpOutline, contentDescription = "Aide")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
            )
        },
    ) { padding ->
        AnimatedContent(
            targetState = uiState,
            transitionSpec = {
                fadeIn(tween(70)) togetherWith fadeOut(tween(70))
            },
            label = "product-form-state",
            contentKey = { it::class },
        ) { state ->
            when (state) {
                VendorProductFormViewModel.UiState.Loading -> CenterLoader()
                is VendorProductFormViewModel.UiState.Error -> ErrorState(state.message, onRetry = { viewModel.loadForEdit(productId ?: return@ErrorState) })
                is VendorProductFormViewModel.UiState.Form -> ProductWizardContent(
                    form = state,
                    model = viewModel,
                    onPickImage = { imagePickerLauncher.launch("image/*") },
                    modifier = Modifier.fillMaxSize().padding(padding),
                )
                // Success keeps a loader on screen while the effect above calls onSaved.
                VendorProductFormViewModel.UiState.Success -> CenterLoader()
            }
        }
    }
}

@Composable
private fun ProductWizardContent(
    form: VendorProductFormViewModel.UiState.Form,
    model: VendorProductFormViewModel,
    onPickImage: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This count must match the branches of the page when below, which handle pages 0 to 4.
    val pagerState = rememberPagerState(pageCount = { WIZARD_PAGE_COUNT })
    val scope = rememberCoroutineScope()

    Column(modifier = modifier) {
        // Tapping a step jumps straight to it only when editing, and in create mode every step
        // must be reached through Next and its validation.
        ProductWizardStepIndicator(
            currentStep = pagerState.currentPage,
            isEdit = form.isEdit,
            onStepClick = { step ->
                if (form.isEdit) scope.launch { pagerState.animateScrollToPage(step) }
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )

        // Swiping is off so that the only forward path is the Next button, which runs
        // validateStep.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxWidth().weight(1f),
            userScrollEnabled = false,
        ) { page ->
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // A page outside 0 to 4 would render an empty column, so adding a step means
                // adding a branch and raising WIZARD_PAGE_COUNT.
                when (page) {
                    0 -> ProductPhotosSection(
                        images = form.images,
                        primaryImageId = form.primaryImageId,
                        isEdit = form.isEdit,
                        onAddImage = onPickImage,
                        onDelete = { model.deleteImage(it) },
                        onSetPrimary = { model.setPrimary(it) },
                        onMoveUp = { model.moveImageUp(it) },
                        onMoveDown = { model.moveImageDown(it) },
                    )
                    1 -> ProductIdentitySection(
                        name = form.name, description = form.description,
                        onNameChange = model::onNameChange,
                        onDescriptionChange = model::onDescriptionChange,
                    )
                    2 -> ProductDetailsSection(
                        sku = form.sku, slug = form.slug, barcode = form.barcode,
                        taxRate = form.taxRate, requiresAgeVerification = form.requiresAgeVerification,
                        onSkuChange = model::onSkuChange, onSlugChange = model::onSlugChange,
                        onBarcodeChange = model::onBarcodeChange,
                        onTaxRateChange = model::onTaxRateChange,
                        onRequiresAgeChange = model::onRequiresAgeChange,
                    )
                    3 -> ProductOrganizationSection(
                        selectedCategoryIds = form.selectedCategoryIds,
                        selectedTypologyIds = form.selectedTypologyIds,
                        categories = form.availableCategories,
                        typologies = form.availableTypologies,
                        onCategoriesChange = model::onCategoriesChange,
                        onTypologiesChange = model::onTypologiesChange,
                    )
                    // Save sits on the last page only, since the bottom bar shows no Next button
                    // there.
                    4 -> ProductVariantSection(
                        hasVariants = form.hasVariants,
                        price = form.price,
                        stock = form.stock,
                        variantRows = form.variantRows,
                        onHasVariantsChange = model::onHasVariantsChange,
                        onPriceChange = model::onPriceChange,
                        onStockChange = model::onStockChange,
                        onAddVariant = model::onAddVariant,
                        onRemoveVariant = model::onRemoveVariant,
                        onUpdateVariant = model::onUpdateVariant,
                        onSave = { model.save() },
                        modifier = Modifier.padding(bottom = 120.dp), // Space for bottom button
                    )
                }
            }
        }

        // Next advances only when validateStep returns no errors for the current page, and
        // Previous is shown only above page 0, so the page never drops below 0.
        WizardBottomBar(
            currentStep = pagerState.currentPage,
            totalSteps = WIZARD_PAGE_COUNT,
            onPrevious = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
            onNext = {
                val errors = model.validateStep(pagerState.currentPage)
                if (errors.isEmpty()) {
                    scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
                }
            },
        )
    }
}

@Composable
private fun WizardBottomBar(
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
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // The first page has no Previous button.
            if (currentStep > 0) {
                OutlinedButton(onClick = onPrevious) {
                    Icon(Icons.Default.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(stringResource(R.string.common_back))
                }
            } else {
                // A 1 dp spacer stands in for the missing button so that SpaceBetween keeps the
                // counter in the middle.
                Spacer(modifier = Modifier.width(1.dp))
            }

            // The counter is 1-based, so page 0 of 5 reads "1/5".
            Text(
                text = "${currentStep + 1}/${totalSteps}",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // With 5 steps Next shows on pages 0 to 3 and is hidden on page 4.
            if (currentStep < totalSteps - 1) {
                Button(onClick = onNext) {
                    Text(stringResource(R.string.common_next))
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(Icons.Default.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            } else {
                // Last step: no next button
                Spacer(modifier = Modifier.width(1.dp))
            }
        }
    }
}
