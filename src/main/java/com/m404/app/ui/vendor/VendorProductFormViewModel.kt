/*
 * Holds the state of a multi-step vendor product form for creating or editing a product, and
 * exposes it as one StateFlow of UiState. A load method first fetches express zones, then fetches
 * either the category list or an existing product. It turns the result into a Form and remembers
 * that Form as the baseline for dirty tracking. The editing methods all go through updateForm,
 * which copies the Form, recomputes isDirty against that baseline and clears the scroll-to-error
 * marker; while no Form is showing, edits are ignored. validateStep checks one step before
 * navigation, and submit repeats every check, marks the form as submitting and hands the snapshot
 * to submitProduct.
 */
package com.m404.app.ui.vendor

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.VendorProductApi
import com.m404.shared.api.VendorExpressZoneApi
import com.m404.shared.model.CategorySummaryDto
import com.m404.shared.model.PriceTierFormItem
import com.m404.shared.model.VendorAttributeFormItem
import com.m404.shared.model.VendorCombinationFormItem
import com.m404.shared.model.VendorImageFormItem
import com.m404.shared.model.VendorVariantFormItem
import com.m404.shared.network.PlatformHttpClient
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Work runs in viewModelScope, so the load and submit coroutines are cancelled when the ViewModel
 * is cleared. Call loadForCreate or loadForEdit first: until one of them puts a Form into the
 * state, every editing method does nothing.
 */
class VendorProductFormViewModel : ViewModel() {

    /**
     * Screen states: Loading while a load runs, Error when an existing product cannot be fetched,
     * Form for the editable form, and Success as a separate state.
     */
    sealed class UiState {
        data object Loading : UiState()
        data object Success : UiState()
        data class Error(val message: String) : UiState()
        /**
         * One immutable snapshot of the whole form, replaced through copy on each edit. Numeric
         * inputs such as price, stock, weight and tier values stay as the raw text the user typed
         * and are parsed only during validation, so a half-typed "12." stays on screen.
         * pricingMode "simple" uses price and stock; any other value makes validation use the
         * combinations list instead. errors is keyed by field names such as "title" or
         * "category_id", and firstErrorField names the field the UI should scroll to.
         */
        data class Form(
            val isEdit: Boolean = false,
            val productId: String? = null,

            // General info
            val title: String = "",
            val description: String = "",
            val categoryId: Int? = null,
            val categories: List<CategorySummaryDto> = emptyList(),

            // Pricing
            val pricingMode: String = "simple",
            val price: String = "",
            val stock: String = "0",
            val costPrice: String = "",

            // Shipping
            val isDigital: Boolean = false,
            val shipsFrom: String = "",
            val shipsTo: List<String> = emptyList(),
            val weightGrams: String = "",

            // Digital file (optional)
            val digitalFile: DigitalFileFormItem? = null,
            val existingDigitalFile: DigitalFileInfo? = null,

            // Images
            val images: List<VendorImageFormItem> = emptyList(),
            val deletedServerImageIds: List<Int> = emptyList(),

            // Variants & combinations
            val variants: List<VendorVariantFormItem> = emptyList(),
            val attributes: List<VendorAttributeFormItem> = emptyList(),
            val combinations: List<VendorCombinationFormItem> = emptyList(),

            // Delivery modes
            val isSlowDelivery: Boolean = false,
            val isExpressDelivery: Boolean = false,
            val strikethroughPrice: String = "",

            // Shared
            val isActive: Boolean = true,

            // Grossiste tiered pricing + express zones
            val isGrossiste: Boolean = false,
            val tierType: String? = null,
            val priceTiers: List<PriceTierFormItem> = emptyList(),
            val expressZoneIds: List<String> = emptyList(),
            val availableExpressZones: List<ExpressZoneOption> = emptyList(),

            // UI state
            val isSubmitting: Boolean = false,
            val errors: Map<String, String> = emptyMap(),
            val serverError: String? = null,
            val isDirty: Boolean = false,
            val firstErrorField: String? = null,
        ) : UiState()
    }

    /**
     * Internal rather than private, so other code in the same module can reach the API and the
     * mutable state.
     */
    internal val api = VendorProductApi(MarketplaceApp.instance.httpClient)
    /**
     * Supplies the express zones shown as checkboxes; both load methods call it before the product
     * request.
     */
    private val expressZoneApi = VendorExpressZoneApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Starts as Loading, so updateForm drops any editing call made before a load finishes.
     */
    internal val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /** Tracks what the form looked like when first loaded, for dirty detection */
    private var initialForm: UiState.Form? = null

    // ------------------------------------------------------------------
    // Load
    // ------------------------------------------------------------------

    fun loadForCreate() {
        // Each call starts a new coroutine and first resets the state to Loading, so the UI drops
        // any earlier form while the requests run.
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Load express zones first; a failure falls back to an empty list
            val zones = expressZoneApi.getZones().getOrNull()?.zones?.map {
                // Each zone keeps only its id, name and isActive; inactive zones are still listed,
                // carrying their flag.
                ExpressZoneOption(id = it.id, name = it.name, isActive = it.isActive)
            } ?: emptyList()
            // This request, called with 1, is used only for its categories and grossiste flag. The
            // create form otherwise starts blank, and the Form built in either branch becomes
            // initialForm, so dirty tracking compares against an empty form. On failure the form
            // still opens, with no categories, the grossiste flag taken from the cached user role,
            // and a serverError asking the user to check the connection.
            api.getProducts(1).fold(
                onSuccess = { data ->
                    UiState.Form(
                        categories = data.categories,
                        isGrossiste = data.isGrossiste,
                        availableExpressZones = zones,
                    ).also { initialForm = it }
                },
                onFailure = {
                    UiState.Form(
                        isGrossiste = (MarketplaceApp.instance.uiConfigManager
                            .config.value?.user?.role == "grossiste"),
                        availableExpressZones = zones,
                        serverError = "Impossible de charger les categories. Verifiez votre connexion.",
                    ).also { initialForm = it }
                },
            ).let { _state.value = it }
        }
    }

    /**
     * Follows the same flow as loadForCreate. The difference is that a failed product request ends
     * in the Error state instead of a reduced form, and initialForm keeps whatever value it had
     * before.
     */
    fun loadForEdit(productId: String) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Load express zones first; a failure falls back to an empty list
            val zones = expressZoneApi.getZones().getOrNull()?.zones?.map {
                ExpressZoneOption(id = it.id, name = it.name, isActive = it.isActive)
            } ?: emptyList()
            api.getProduct(productId).fold(
                onSuccess = { detail ->
                    val p = detail.product
                    UiState.Form(
                        isEdit = true,
                        productId = p.id,
                        title = p.title,
                        description = p.description,
                        categoryId = p.categoryId,
                        categories = detail.categories,
                        pricingMode = p.pricingMode,
                        price = if (p.pricingMode == "simple") "%.2f".format(Locale.ROOT, p.price) else "",
                        stock = if (p.pricingMode == "simple") p.stock.toString() else "0",
                        costPrice = p.costPrice?.let { "%.2f".format(Locale.ROOT, it) } ?: "",
                        isDigital = p.isDigital,
                        shipsFrom = p.shipsFrom ?: "",
                        shipsTo = p.shipsTo,
                        weightGrams = p.weightGrams?.toString() ?: "",
                        existingDigitalFile = p.digitalFile?.let { df ->
                            DigitalFileInfo(
                                fileName = df.originalFilename,
                                fileSize = df.fileSize,
                                mimeType = df.mimeType,
                            )
                        },
                        images = p.images.map { img ->
                            VendorImageFormItem(
                                serverId = img.id,
                                url = img.url,
                                isPrimary = img.isPrimary,
                            )
                        },
                        variants = p.variants.map { v ->
                            VendorVariantFormItem(
                                serverId = v.id,
                                name = v.name,
                                priceModifier = "%.2f".format(Locale.ROOT, v.priceModifier),
                                stock = v.stock.toString(),
                            )
                        },
                        attributes = p.attributes.map { a ->
                            VendorAttributeFormItem(
                                name = a.name,
                                values = a.values,
                            )
                        },
                        combinations = p.combinations.map { c ->
                            VendorCombinationFormItem(
                                combination = c.combination,
                                price = "%.2f".format(Locale.ROOT, c.price),
                                stock = c.stock.toString(),
                                isActive = c.isActive,
                                costPrice = c.costPrice?.let { "%.2f".format(Locale.ROOT, it) } ?: "",
                            )
                        },
                        isActive = p.isActive,
                        isGrossiste = detail.isGrossiste,
                        // Grossiste & express fields
                        tierType = p.tierType,
                        priceTiers = p.priceTiers.map { t ->
                            PriceTierFormItem(
                                minQuantity = t.minQuantity.toString(),
                                value = "%.2f".format(Locale.ROOT, t.value),
                                skuId = t.skuId,
                            )
                        },
                        expressZoneIds = p.expressZoneIds,
                        // Restore delivery mode from API data
                        isSlowDelivery = p.isSlowDelivery,
                        isExpressDelivery = p.expressZoneIds.isNotEmpty(),
                        strikethroughPrice = p.strikethroughPrice?.let { "%.2f".format(Locale.ROOT, it) } ?: "",
                        // Zones available for the checkboxes
                        availableExpressZones = zones,
                    ).also { initialForm = it }
                },
                onFailure = { error ->
                    UiState.Error(error.message ?: "Erreur inconnue")
                },
            ).let { _state.value = it }
        }
    }

    // ------------------------------------------------------------------
    // Step 0: General info
    // ------------------------------------------------------------------

    fun updateTitle(v: String) = updateForm {
        // Each field setter also removes that field's own error and the serverError banner, so a
        // message disappears as soon as the user edits the field it refers to. Error keys use API
        // field names, for example "category_id" for categoryId.
        it.copy(title = v, errors = it.errors - "title", serverError = null)
    }

    fun updateDescription(v: String) = updateForm {
        it.copy(description = v, errors = it.errors - "description", serverError = null)
    }

    fun updateCategoryId(v: Int) = updateForm {
        it.copy(categoryId = v, errors = it.errors - "category_id", serverError = null)
    }

    // ------------------------------------------------------------------
    // Pricing
    // ------------------------------------------------------------------

    fun updatePrice(v: String) = updateForm {
        // The text is stored unparsed, so "abc" is accepted here and rejected only by validateStep
        // or submit.
        it.copy(price = v, errors = it.errors - "price", serverError = null)
    }

    fun updateStock(v: String) = updateForm {
        it.copy(stock = v, errors = it.errors - "stock", serverError = null)
    }

    fun updateCostPrice(v: String) = updateForm {
        // No validation rule covers cost price, so there is no error entry to remove.
        it.copy(costPrice = v, serverError = null)
    }

    // ------------------------------------------------------------------
    // Step 2: Shipping
    // ------------------------------------------------------------------

    fun updateIsDigital(v: Boolean) = updateForm {
        // Switching to digital turns off slow and express delivery and empties the strikethrough
        // price and express zones, so no delivery data stays in the form. shipsFrom is kept, but
        // validation ignores it for digital products.
        if (v) {
            it.copy(
                isDigital = true,
                isSlowDelivery = false,
                isExpressDelivery = false,
                strikethroughPrice = "",
                expressZoneIds = emptyList(),
                serverError = null,
            )
        } else {
            // Switching back to physical drops any newly picked file; existingDigitalFile from the
            // server is kept.
            it.copy(isDigital = false, digitalFile = null, serverError = null)
        }
    }

    fun updateShipsFrom(v: String) = updateForm {
        it.copy(shipsFrom = v, serverError = null)
    }

    fun updateWeightGrams(v: String) = updateForm {
        it.copy(weightGrams = v, serverError = null)
    }

    fun updateIsActive(v: Boolean) = updateForm {
        it.copy(isActive = v, serverError = null)
    }

    /**
     * Toggles membership: an id already in the list is removed, otherwise it is appended, so this
     * method never adds an id that is already there.
     */
    fun toggleExpressZone(zoneId: String) = updateForm {
        it.copy(
            expressZoneIds = if (zoneId in it.expressZoneIds) {
                it.expressZoneIds - zoneId
            } else {
                it.expressZoneIds + zoneId
            },
            serverError = null,
        )
    }

    /**
     * Same toggle for countries; shipsTo keeps the order in which countries were selected.
     */
    fun toggleShipsToCountry(country: String) = updateForm {
        it.copy(
            shipsTo = if (country in it.shipsTo) it.shipsTo - country else it.shipsTo + country,
            serverError = null,
        )
    }

    /** Delivery modes are mutually exclusive: "slow", "express" or anything else for standard. */
    fun selectDeliveryMode(mode: String) = updateForm {
        // The three branches keep the delivery flags mutually exclusive and clear data the chosen
        // mode does not use. Slow keeps the strikethrough price but drops express zones, express
        // keeps zones but clears the strikethrough price, and standard clears both. For example,
        // going slow → express → slow loses the strikethrough price typed earlier.
        when (mode) {
            "slow" -> it.copy(
                isSlowDelivery = true,
                isExpressDelivery = false,
                expressZoneIds = emptyList(),
                serverError = null,
            )
            "express" -> it.copy(
                isSlowDelivery = false,
                isExpressDelivery = true,
                strikethroughPrice = "",
                serverError = null,
            )
            else -> it.copy(
                isSlowDelivery = false,
                isExpressDelivery = false,
                strikethroughPrice = "",
                expressZoneIds = emptyList(),
                serverError = null,
            )
        }
    }

    fun updateIsSlowDelivery(v: Boolean) {
        // Turning the flag off falls back to standard, which also clears express zones and the
        // strikethrough price.
        selectDeliveryMode(if (v) "slow" else "standard")
    }

    fun updateIsExpressDelivery(v: Boolean) {
        // Turning express off falls back to standard, which empties expressZoneIds as well.
        selectDeliveryMode(if (v) "express" else "standard")
    }

    /**
     * Only checked while slow delivery is on; validation then requires it to be strictly above the
     * sale price.
     */
    fun updateStrikethroughPrice(v: String) = updateForm {
        it.copy(strikethroughPrice = v, serverError = null)
    }

    // ------------------------------------------------------------------
    // Digital file (optional)
    // ------------------------------------------------------------------

    /**
     * Set the digital file from a content URI.
     * Reads bytes and mimeType immediately so they're available during upload.
     * If the file can't be read, the form is left unchanged.
     */
    fun setDigitalFile(uri: Uri, context: Context) {
        // The read happens on the calling thread, and the whole file ends up in the form as a byte
        // array.
        try {
            // The display name comes from the OpenableColumns.DISPLAY_NAME column of the first
            // row. A null cursor, an empty cursor or a missing column all fall back to the name
            // "file".
            val fileName = context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) cursor.getString(nameIndex) else null
                } else null
            } ?: "file"

            // Read file bytes and detect mimeType now
            val fileBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            // When the content resolver reports no type, the generic binary MIME type is used.
            val mimeType = context.contentResolver.getType(uri) ?: "application/octet-stream"

            // fileSize is the number of bytes actually read, not a size reported by the provider.
            updateForm {
                it.copy(
                    digitalFile = DigitalFileFormItem(
                        uri = uri,
                        fileName = fileName,
                        fileSize = fileBytes.size.toLong(),
                        mimeType = mimeType,
                        data = fileBytes,
                    ),
                    errors = it.errors - "digital_file",
                    serverError = null,
                )
            }
        } catch (e: Exception) {
            // Unreadable file: keep the current form
        }
    }

    /**
     * Clears only the newly picked file; the server-side existingDigitalFile is untouched.
     */
    fun removeDigitalFile() = updateForm {
        it.copy(digitalFile = null, serverError = null)
    }

    // ------------------------------------------------------------------
    // Step 3: Images
    // ------------------------------------------------------------------

    /**
     * Add an image from raw bytes; at most 10 images are kept.
     */
    fun addImage(bytes: ByteArray, fileName: String, mimeType: String) {
        // Once 10 images exist, further adds are ignored without an error. The first image added
        // to an empty list becomes primary; later ones are not.
        updateForm { form ->
            if (form.images.size >= 10) {
                form
            } else {
                val item = VendorImageFormItem(
                    newBytes = bytes,
                    fileName = fileName,
                    mimeType = mimeType,
                    isPrimary = form.images.isEmpty(),
                )
                form.copy(
                    images = form.images + item,
                    errors = form.errors - "images",
                    serverError = null,
                )
            }
        }
    }

    /**
     * Matches on localId, so both new and server images can be removed.
     */
    fun removeImage(localId: Long) = updateForm { form ->
        val removedItem = form.images.find { it.localId == localId }
        val updatedImages = form.images.filter { it.localId != localId }

        // If we removed the primary and there are still images, make the first one primary
        val reordered = if (updatedImages.none { it.isPrimary } && updatedImages.isNotEmpty()) {
            // Index 0 is promoted only when no remaining image is primary. For example, removing
            // primary A from [A, B, C] gives [B (primary), C], while removing B keeps A primary.
            updatedImages.mapIndexed { index, img ->
                if (index == 0) img.copy(isPrimary = true) else img
            }
        } else {
            updatedImages
        }

        // A removed image that came from the server is recorded in deletedServerImageIds; a new
        // local image has no serverId and is simply dropped. An unknown localId changes nothing
        // except clearing serverError.
        val removedServerId = removedItem?.serverId
        val deletedIds = if (removedServerId != null) {
            form.deletedServerImageIds + removedServerId
        } else {
            form.deletedServerImageIds
        }

        form.copy(
            images = reordered,
            deletedServerImageIds = deletedIds,
            serverError = null,
        )
    }

    /**
     * Exactly the matching image becomes primary and all others lose the flag; an unknown localId
     * leaves no image primary.
     */
    fun setPrimaryImage(localId: Long) = updateForm { form ->
        form.copy(
            images = form.images.map { img ->
                img.copy(isPrimary = img.localId == localId)
            },
            serverError = null,
        )
    }

    /**
     * Out-of-range indexes leave the form unchanged.
     */
    fun moveImage(fromIndex: Int, toIndex: Int) = updateForm { form ->
        if (fromIndex < 0 || fromIndex >= form.images.size ||
            toIndex < 0 || toIndex >= form.images.size
        ) return@updateForm form

        val mutable = form.images.toMutableList()
        // The item is removed and then inserted, so toIndex counts positions after the removal:
        // moving index 0 to 2 in [A, B, C] gives [B, C, A]. The primary flag stays with its image,
        // not with position 0.
        val item = mutable.removeAt(fromIndex)
        mutable.add(toIndex, item)
        form.copy(images = mutable, serverError = null)
    }

    // ------------------------------------------------------------------
    // Variants & combinations
    // ------------------------------------------------------------------

    fun updatePricingMode(mode: String) = updateForm {
        // Fields of the other mode are kept, so switching back shows them again.
        it.copy(pricingMode = mode, serverError = null)
    }

    fun addVariant() = updateForm {
        it.copy(
            variants = it.variants + VendorVariantFormItem(),
            serverError = null,
        )
    }

    /**
     * The per-variant setters match on localId and, unlike add and remove, leave serverError in
     * place.
     */
    fun updateVariantName(localId: Long, name: String) = updateForm {
        it.copy(
            variants = it.variants.map { v ->
                if (v.localId == localId) v.copy(name = name) else v
            },
        )
    }

    fun updateVariantPrice(localId: Long, price: String) = updateForm {
        it.copy(
            variants = it.variants.map { v ->
                if (v.localId == localId) v.copy(priceModifier = price) else v
            },
        )
    }

    fun updateVariantStock(localId: Long, stock: String) = updateForm {
        it.copy(
            variants = it.variants.map { v ->
                if (v.localId == localId) v.copy(stock = stock) else v
            },
        )
    }

    fun removeVariant(localId: Long) = updateForm {
        it.copy(
            variants = it.variants.filter { v -> v.localId != localId },
            serverError = null,
        )
    }

    fun addAttribute() = updateForm {
        it.copy(
            attributes = it.attributes + VendorAttributeFormItem(),
            serverError = null,
        )
    }

    fun updateAttributeName(localId: Long, name: String) = updateForm {
        it.copy(
            attributes = it.attributes.map { a ->
                if (a.localId == localId) a.copy(name = name) else a
            },
        )
    }

    /**
     * The value is trimmed, and blank input or a value the attribute already has is ignored, so "
     * Red " is stored once as "Red".
     */
    fun addAttributeValue(localId: Long, value: String) {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return
        updateForm {
            it.copy(
                attributes = it.attributes.map { a ->
                    if (a.localId == localId && trimmed !in a.values) {
                        a.copy(values = a.values + trimmed)
                    } else {
                        a
                    }
                },
            )
        }
    }

    /**
     * Removes the exact string, which matches the trimmed value stored by addAttributeValue.
     * Existing combinations stay as they are until generateCombinations runs again.
     */
    fun removeAttributeValue(localId: Long, value: String) = updateForm {
        it.copy(
            attributes = it.attributes.map { a ->
                if (a.localId == localId) {
                    a.copy(values = a.values - value)
                } else {
                    a
                }
            },
        )
    }

    /**
     * Combinations built from this attribute remain until they are regenerated.
     */
    fun removeAttribute(localId: Long) = updateForm {
        it.copy(
            attributes = it.attributes.filter { a -> a.localId != localId },
            serverError = null,
        )
    }

    /**
     * Only attributes with a non-blank name and at least one value take part; if none qualify, all
     * combinations are cleared.
     */
    fun generateCombinations() = updateForm { form ->
        val validAttributes = form.attributes.filter { it.name.isNotBlank() && it.values.isNotEmpty() }
        if (validAttributes.isEmpty()) {
            return@updateForm form.copy(combinations = emptyList())
        }

        // Build a map of existing combinations by their attribute values
        val existingByCombination = form.combinations.associateBy { it.combination }

        // Compute cartesian product of attribute values
        val newCombinations = cartesianProduct(validAttributes).map { combinationMap ->
            // Preserve existing values if this combination already exists
            val existing = existingByCombination[combinationMap]
            // Existing rows are matched by map equality, so a row keeps its price, stock, active
            // flag and cost price when its exact attribute values still exist. New rows get price
            // "0.00", which fails the 0.01 minimum until edited, and stock "-1", which validation
            // accepts. For example, adding size L to Color [R] × Size [S] keeps {R, S} and adds
            // {R, L} at 0.00. Rows whose values no longer exist are dropped.
            VendorCombinationFormItem(
                combination = combinationMap,
                price = existing?.price ?: "0.00",
                stock = existing?.stock ?: "-1",
                isActive = existing?.isActive ?: true,
                costPrice = existing?.costPrice ?: "",
            )
        }

        form.copy(combinations = newCombinations)
    }

    /**
     * Combinations are addressed by list position, so an index taken before generateCombinations
     * may point at a different row afterwards. An out-of-range index changes nothing.
     */
    fun updateCombinationPrice(index: Int, price: String) = updateForm {
        it.copy(
            combinations = it.combinations.mapIndexed { i, c ->
                if (i == index) c.copy(price = price) else c
            },
        )
    }

    fun updateCombinationStock(index: Int, stock: String) = updateForm {
        it.copy(
            combinations = it.combinations.mapIndexed { i, c ->
                if (i == index) c.copy(stock = stock) else c
            },
        )
    }

    fun updateCombinationCostPrice(index: Int, costPrice: String) = updateForm {
        it.copy(
            combinations = it.combinations.mapIndexed { i, c ->
                if (i == index) c.copy(costPrice = costPrice) else c
            },
        )
    }

    /**
     * Flips isActive. Inactive rows are still checked against the 0.01 minimum price, but they are
     * left out of the minimum used for the slow-delivery strikethrough rule.
     */
    fun toggleCombinationActive(index: Int) = updateForm {
        it.copy(
            combinations = it.combinations.mapIndexed { i, c ->
                if (i == index) c.copy(isActive = !c.isActive) else c
            },
        )
    }

    /**
     * Compute the cartesian product of attribute values.
     *
     * Example: [{Color: [R, B]}, {Size: [S, M]}]
     * Result:  [{Color: R, Size: S}, {Color: R, Size: M}, {Color: B, Size: S}, {Color: B, Size: M}]
     */
    private fun cartesianProduct(attrs: List<VendorAttributeFormItem>): List<Map<String, String>> {
        // The product of no attributes is a single empty map, which the level above extends; an
        // empty list here would produce no combinations at all. For Color [R, B] and Size [S, M],
        // the Size level yields [{Size: S}, {Size: M}], and each Color value is merged into both,
        // giving 4 maps. The row count is the product of the value counts. When two attributes
        // share a name, the later attribute's value wins, because rest is added last.
        if (attrs.isEmpty()) return listOf(emptyMap())

        val head = attrs.first()
        val tail = attrs.drop(1)
        val tailProduct = cartesianProduct(tail)

        // Values of the first attribute form the outer loop, so rows come grouped by that
        // attribute.
        return head.values.flatMap { value ->
            tailProduct.map { rest ->
                mapOf(head.name to value) + rest
            }
        }
    }

    // ------------------------------------------------------------------
    // Grossiste tiered pricing
    // ------------------------------------------------------------------

    fun updateTierType(type: String?) = updateForm {
        it.copy(tierType = type, serverError = null)
    }

    fun addPriceTier() = updateForm {
        // At most 10 tiers; further adds return the form unchanged.
        if (it.priceTiers.size >= 10) return@updateForm it
        it.copy(priceTiers = it.priceTiers + PriceTierFormItem(), serverError = null)
    }

    fun removePriceTier(localId: Long) = updateForm {
        it.copy(priceTiers = it.priceTiers.filter { t -> t.localId != localId }, serverError = null)
    }

    /**
     * The tier setters store raw text and leave serverError; none of the validation here checks
     * tiers.
     */
    fun updateTierMinQuantity(localId: Long, value: String) = updateForm {
        it.copy(priceTiers = it.priceTiers.map { t ->
            if (t.localId == localId) t.copy(minQuantity = value) else t
        })
    }

    fun updateTierValue(localId: Long, value: String) = updateForm {
        it.copy(priceTiers = it.priceTiers.map { t ->
            if (t.localId == localId) t.copy(value = value) else t
        })
    }

    // ------------------------------------------------------------------
    // Validation (step-specific, for forward navigation)
    // ------------------------------------------------------------------

    /**
     * Validates the current step's fields and returns a map of field-level errors.
     * Does NOT update the state (except to set errors for display).
     * Call this before advancing to the next step.
     */
    fun validateStep(step: Int): Map<String, String> {
        val currentState = _state.value
        // Without a Form there is nothing to check, so the caller gets no errors.
        if (currentState !is UiState.Form) return emptyMap()

        val errors = mutableMapOf<String, String>()

        // Only steps 0, 2 and 3 have checks; step 1 and any other number always pass.
        when (step) {
            0 -> {
                if (currentState.title.isBlank()) errors["title"] = "Le titre est requis."
                if (currentState.title.length > 200) errors["title"] = "Le titre ne peut pas d\u00e9passer 200 caract\u00e8res."
                if (currentState.categoryId == null) errors["category_id"] = "La cat\u00e9gorie est requise."
                if (currentState.description.isBlank()) errors["description"] = "La description est requise."
            }

            2 -> {
                // A shipping country is required only for physical products.
                if (!currentState.isDigital && currentState.shipsFrom.isBlank()) {
                    errors["ships_from"] = "Le pays d'exp\u00e9dition est requis."
                }

                if (currentState.pricingMode == "simple") {
                    // Price must parse and be at least 0.01. Stock must be an integer of -1 or
                    // more, so "-1" passes while "-2" or "5.5" fail.
                    val priceVal = currentState.price.toDoubleOrNull()
                    if (priceVal == null || priceVal < 0.01) errors["price"] = "Le prix doit \u00eatre au minimum 0.01."
                    val stockVal = currentState.stock.toIntOrNull()
                    if (stockVal == null || stockVal < -1) errors["stock"] = "Le stock doit \u00eatre -1 (illimit\u00e9) ou sup\u00e9rieur."

                    // Slow delivery: strikethrough must be > base price
                    if (currentState.isSlowDelivery) {
                        val strikethrough = currentState.strikethroughPrice.toDoubleOrNull()
                        // A missing, unparsable or non-positive strikethrough price is an error.
                        // Otherwise it must be strictly above the price, so 20.00 against a price
                        // of 20.00 fails. When the price itself did not parse, only the
                        // strikethrough's presence is checked.
                        if (strikethrough == null || strikethrough <= 0) {
                            errors["strikethrough_price"] = "Le prix barr\u00e9 est requis pour la livraison lente."
                        } else if (priceVal != null && strikethrough <= priceVal) {
                            errors["strikethrough_price"] = "Le prix barr\u00e9 doit \u00eatre sup\u00e9rieur au prix de vente."
                        }
                    }
                } else {
                    // An empty or unparsable combination price counts as 0.0 and so fails the
                    // minimum.
                    if (currentState.combinations.isEmpty()) {
                        errors["combinations"] = "Ajoutez des attributs et g\u00e9n\u00e9rez les combinaisons."
                    } else if (currentState.combinations.any { (it.price.toDoubleOrNull() ?: 0.0) < 0.01 }) {
                        errors["combinations"] = "Chaque combinaison doit avoir un prix >= 0.01."
                    }

                    // Slow delivery: strikethrough must be > min variant price
                    if (currentState.isSlowDelivery) {
                        val strikethrough = currentState.strikethroughPrice.toDoubleOrNull()
                        // Takes the minimum over active rows with a parsable price. Active rows at
                        // 15 and 25 plus an inactive one at 5 give 15, so a strikethrough of 18
                        // passes. If no active row has a positive price, only presence is checked.
                        val activeMinPrice = currentState.combinations
                            .filter { it.isActive }
                            .mapNotNull { it.price.toDoubleOrNull() }
                            .minOrNull()
                        if (strikethrough == null || strikethrough <= 0) {
                            errors["strikethrough_price"] = "Le prix barr\u00e9 est requis pour la livraison lente."
                        } else if (activeMinPrice != null && activeMinPrice > 0 && strikethrough <= activeMinPrice) {
                            errors["strikethrough_price"] = "Le prix barr\u00e9 doit \u00eatre sup\u00e9rieur au prix minimum des variantes (${"%.2f".format(activeMinPrice)} \u20AC)."
                        }
                    }
                }
            }

            3 -> {
                // Images are required only when creating; an edit form passes with none.
                if (!currentState.isEdit && currentState.images.isEmpty()) {
                    errors["images"] = "Au moins une image est requise."
                }
            }
        }

        // Errors are written only when some were found, and they replace the whole map, including
        // errors from other steps. A passing step leaves older errors in place and touches neither
        // isDirty nor firstErrorField.
        if (errors.isNotEmpty()) {
            _state.value = currentState.copy(errors = errors)
        }

        return errors
    }

    // ------------------------------------------------------------------
    // Submit
    // ------------------------------------------------------------------

    fun submit() {
        val currentState = _state.value
        if (currentState !is UiState.Form) return
        // A second call while isSubmitting is true returns at once, so a double tap starts only
        // one request.
        if (currentState.isSubmitting) return

        // Validate all steps client-side before submitting
        val errors = mutableMapOf<String, String>()

        // Repeats the rules of validateStep for steps 0, 2 and 3 in one map, so submit does not
        // depend on the user having passed through each step.
        if (currentState.title.isBlank()) errors["title"] = "Le titre est requis."
        if (currentState.title.length > 200) errors["title"] = "Le titre ne peut pas d\u00e9passer 200 caract\u00e8res."
        if (currentState.categoryId == null) errors["category_id"] = "La cat\u00e9gorie est requise."
        if (currentState.description.isBlank()) errors["description"] = "La description est requise."

        if (currentState.pricingMode == "simple") {
            val priceVal = currentState.price.toDoubleOrNull()
            if (priceVal == null || priceVal < 0.01) errors["price"] = "Le prix doit \u00eatre au minimum 0.01."
            val stockVal = currentState.stock.toIntOrNull()
            if (stockVal == null || stockVal < -1) errors["stock"] = "Le stock doit \u00eatre -1 (illimit\u00e9) ou sup\u00e9rieur."

            // Slow delivery: strikethrough must be > base price
            if (currentState.isSlowDelivery) {
                val strikethrough = currentState.strikethroughPrice.toDoubleOrNull()
                if (strikethrough == null || strikethrough <= 0) {
                    errors["strikethrough_price"] = "Le prix barr\u00e9 est requis pour la livraison lente."
                } else if (priceVal != null && strikethrough <= priceVal) {
                    errors["strikethrough_price"] = "Le prix barr\u00e9 doit \u00eatre sup\u00e9rieur au prix de vente."
                }
            }
        } else {
            if (currentState.combinations.isEmpty()) {
                errors["combinations"] = "Ajoutez des attributs et g\u00e9n\u00e9rez les combinaisons."
            } else if (currentState.combinations.any { (it.price.toDoubleOrNull() ?: 0.0) < 0.01 }) {
                errors["combinations"] = "Chaque combinaison doit avoir un prix >= 0.01."
            }

            // Slow delivery: strikethrough must be > min variant price
            if (currentState.isSlowDelivery) {
                val strikethrough = currentState.strikethroughPrice.toDoubleOrNull()
                val activeMinPrice = currentState.combinations
                    .filter { it.isActive }
                    .mapNotNull { it.price.toDoubleOrNull() }
                    .minOrNull()
                if (strikethrough == null || strikethrough <= 0) {
                    errors["strikethrough_price"] = "Le prix barr\u00e9 est requis pour la livraison lente."
                } else if (activeMinPrice != null && activeMinPrice > 0 && strikethrough <= activeMinPrice) {
                    errors["strikethrough_price"] = "Le prix barr\u00e9 doit \u00eatre sup\u00e9rieur au prix minimum des variantes (${"%.2f".format(activeMinPrice)} \u20AC)."
                }
            }
        }

        if (!currentState.isDigital && currentState.shipsFrom.isBlank()) {
            errors["ships_from"] = "Le pays d'exp\u00e9dition est requis."
        }

        if (!currentState.isEdit && currentState.images.isEmpty()) {
            errors["images"] = "Au moins une image est requise."
        }

        if (errors.isNotEmpty()) {
            // firstErrorField is the first key in this fixed form order that has an error; for
            // example, errors on price and title give "title". The state is set directly rather
            // than through updateForm, so the marker lasts until clearFirstErrorField or the next
            // edit.
            val firstField = listOf("title", "category_id", "description", "ships_from", "price", "stock", "combinations", "images")
                .firstOrNull { it in errors }
            _state.value = currentState.copy(
                errors = errors,
                firstErrorField = firstField,
            )
            // isSubmitting stays false, so the user can correct the fields and submit again.
            return
        }

        // isSubmitting is raised before the coroutine starts, so the guard above already holds
        // before any network call.
        _state.value = currentState.copy(isSubmitting = true, errors = emptyMap(), serverError = null)

        // submitProduct receives currentState, the snapshot read before isSubmitting was set,
        // which holds exactly the values the checks just passed.
        viewModelScope.launch {
            // One path for both: VendorProductFormSubmit builds the payloads and calls the API.
            submitProduct(currentState)
        }
    }

    /** Clear the first-error-field marker after the UI has consumed it (scrolled to it). */
    fun clearFirstErrorField() {
        val currentState = _state.value
        if (currentState !is UiState.Form) return
        // Written directly rather than through updateForm, so isDirty is left unchanged.
        _state.value = currentState.copy(firstErrorField = null)
    }

    // ------------------------------------------------------------------
    // Helper: update the form state, preserving non-form states
    // ------------------------------------------------------------------

    private fun updateForm(transform: (UiState.Form) -> UiState.Form) {
        val currentState = _state.value
        // Edits that arrive while Loading, Error or Success is shown are discarded.
        if (currentState !is UiState.Form) return
        val updated = transform(currentState)
        // Compute isDirty by comparing core form fields to initial state
        val dirty = computeDirty(updated)
        // Every edit clears firstErrorField, so an old scroll target is not reused after the user
        // changes anything.
        _state.value = updated.copy(isDirty = dirty, firstErrorField = null)
    }

    /**
     * Compare the current form state against the initial form state loaded from the API.
     * Only compares "core" user-editable fields, not UI-only state (errors, serverError, etc.).
     * If initialForm is null (e.g. loadForCreate hasn't run), always returns true.
     */
    private fun computeDirty(form: UiState.Form): Boolean {
        // The comparison is by value, so undoing an edit, such as typing a title and then
        // restoring it, makes the form clean again. Categories, available zones, the grossiste
        // flag and UI fields such as errors and isSubmitting are left out, so none of them can
        // mark the form dirty.
        val initial = initialForm ?: return true
        // Compare core form fields - if any are different, mark as dirty
        return form.title != initial.title ||
            form.description != initial.description ||
            form.categoryId != initial.categoryId ||
            form.pricingMode != initial.pricingMode ||
            form.price != initial.price ||
            form.stock != initial.stock ||
            form.costPrice != initial.costPrice ||
            form.isDigital != initial.isDigital ||
            form.shipsFrom != initial.shipsFrom ||
            form.shipsTo != initial.shipsTo ||
            form.weightGrams != initial.weightGrams ||
            form.images != initial.images ||
            form.variants != initial.variants ||
            form.attributes != initial.attributes ||
            form.combinations != initial.combinations ||
            form.isActive != initial.isActive ||
            form.tierType != initial.tierType ||
            form.priceTiers != initial.priceTiers ||
            form.expressZoneIds != initial.expressZoneIds ||
            form.isSlowDelivery != initial.isSlowDelivery ||
            form.isExpressDelivery != initial.isExpressDelivery ||
            form.strikethroughPrice != initial.strikethroughPrice ||
            form.digitalFile != initial.digitalFile ||
            form.existingDigitalFile != initial.existingDigitalFile
    }
}
