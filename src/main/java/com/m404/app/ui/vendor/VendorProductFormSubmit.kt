/*
 * Turns a filled-in product form into a create or update request and publishes the outcome as view
 * state. Depending on pricingMode, it serialises the simple variants, or the attributes and
 * combinations, into JSON strings, plus wholesale price tiers when they apply. It then gathers
 * newly picked images and the optional digital file and sends everything through api. The result
 * either replaces _state with Success or, if the state is still a Form, clears isSubmitting and
 * stores an error message. categoryId must be non-null before calling, or the `!!` throws.
 */
package com.m404.app.ui.vendor

import com.m404.app.data.api.VendorProductApi
import com.m404.app.ui.vendor.VendorProductFormViewModel.UiState
import com.m404.app.ui.vendor.VendorProductFormViewModel.UiState.Form
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun VendorProductFormViewModel.submitProduct(current: VendorProductFormViewModel.UiState.Form) {
    // Simple-mode variants are serialised only when at least one exists; otherwise null is passed.
    // Unparseable numbers fall back to zero, e.g. priceModifier "abc" is sent as 0.0 and stock ""
    // as 0.
    val simpleVariantsJson = if (current.pricingMode == "simple" && current.variants.isNotEmpty()) {
        buildJsonArray {
            current.variants.forEach { v ->
                add(buildJsonObject {
                    // Only variants that already carry a serverId get an "id"; newly added ones
                    // are sent without it.
                    v.serverId?.let { put("id", it) }
                    put("name", v.name)
                    put("price_modifier", v.priceModifier.toDoubleOrNull() ?: 0.0)
                    put("stock", v.stock.toIntOrNull() ?: 0)
                })
            }
        }.toString()
    } else null

    val variantAttributesJson = if (current.pricingMode == "variants") {
        buildJsonArray {
            // Attributes with a blank name or an empty value list are dropped, so an attribute
            // named "X" with no values never reaches the JSON.
            current.attributes.filter { it.name.isNotBlank() && it.values.isNotEmpty() }.forEach { attr ->
                add(buildJsonObject {
                    put("name", attr.name)
                    put("values", buildJsonArray { attr.values.forEach { add(it) } })
                })
            }
        }.toString()
    } else null

    // Every combination is sent, inactive ones included, with its map written as a JSON object of
    // the same keys and values.
    val combinationsJson = if (current.pricingMode == "variants") {
        buildJsonArray {
            current.combinations.forEach { combo ->
                add(buildJsonObject {
                    put("combination", buildJsonObject {
                        combo.combination.forEach { (key, value) -> put(key, value) }
                    })
                    put("price", combo.price.toDoubleOrNull() ?: 0.0)
                    // Unparseable stock becomes -1 here, unlike the 0 used for simple variants.
                    put("stock", combo.stock.toIntOrNull() ?: -1)
                    put("is_active", combo.isActive)
                    // cost_price is written only when it parses as a number; blank or invalid
                    // input omits the key.
                    combo.costPrice.toDoubleOrNull()?.let { put("cost_price", it) }
                })
            }
        }.toString()
    } else null

    // A tier type is kept only for grossiste products with a non-empty type, and the same
    // null-or-value is forwarded to the API below.
    val tierType = if (current.isGrossiste && !current.tierType.isNullOrEmpty()) current.tierType else null
    val priceTiersJson = if (tierType != null && current.priceTiers.isNotEmpty()) {
        buildJsonArray {
            current.priceTiers.forEach { tier ->
                val min = tier.minQuantity.toIntOrNull() ?: return@forEach
                val value = tier.value.toDoubleOrNull() ?: return@forEach
                if (min < 2) return@forEach
                add(buildJsonObject {
                    put("min_quantity", min)
                    put("value", value)
                    tier.skuId?.let { put("sku_id", it) }
                })
            }
        }.toString()
    } else null

    // Only images holding newBytes are uploaded, which the filter guarantees for the `!!`; missing
    // names and types default to "image.jpeg" and "image/jpeg".
    val newImages = current.images
        .filter { it.newBytes != null }
        .map {
            VendorProductApi.ImageUpload(
                data     = it.newBytes!!,
                fileName = it.fileName ?: "image.jpeg",
                mimeType = it.mimeType ?: "image/jpeg",
            )
        }

    val digitalBytes    = current.digitalFile?.data
    val digitalFilename = current.digitalFile?.fileName
    val digitalMimeType = current.digitalFile?.mimeType

    // An edit without a productId falls through to createProduct.
    val result = if (current.isEdit && current.productId != null) {
        // Outside simple mode, price and stock are sent as "0". imageOrder lists only server ids
        // in their current order, so new images are excluded. primaryImageId is set only if the
        // primary image already has a server id.
        api.updateProduct(
            id                      = current.productId,
            title                   = current.title.trim(),
            categoryId              = current.categoryId!!,
            description             = current.description,
            pricingMode             = current.pricingMode,
            price                   = if (current.pricingMode == "simple") current.price else "0",
            stock                   = if (current.pricingMode == "simple") current.stock else "0",
            costPrice               = current.costPrice.ifBlank { null },
            isDigital               = current.isDigital,
            shipsFrom               = current.shipsFrom.ifBlank { null },
            shipsTo                 = current.shipsTo.ifEmpty { null },
            weightGrams             = current.weightGrams.toIntOrNull(),
            isActive                = current.isActive,
            newImages               = newImages,
            deleteImages            = current.deletedServerImageIds.ifEmpty { null },
            imageOrder              = current.images.mapNotNull { it.serverId }.ifEmpty { null },
            primaryImageId          = current.images.firstOrNull { it.isPrimary && it.serverId != null }?.serverId,
            variantsJson            = simpleVariantsJson,
            attributesJson          = variantAttributesJson,
            combinationsJson        = combinationsJson,
            expressZoneIds          = current.expressZoneIds.ifEmpty { null },
            tierType                = tierType,
            priceTiersJson          = priceTiersJson,
            isSlowDelivery          = current.isSlowDelivery,
            strikethroughPrice      = if (current.isSlowDelivery) current.strikethroughPrice.ifBlank { null } else null,
            digitalFile             = digitalBytes,
            digitalFileName         = digitalFilename,
            digitalFileMimeType     = digitalMimeType,
        )
    } else {
        // Same fields as the update, minus id, deletions, ordering and primary image; all new
        // images go in images.
        api.createProduct(
            title                   = current.title.trim(),
            categoryId              = current.categoryId!!,
            description             = current.description,
            pricingMode             = current.pricingMode,
            price                   = if (current.pricingMode == "simple") current.price else "0",
            stock                   = if (current.pricingMode == "simple") current.stock else "0",
            costPrice               = current.costPrice.ifBlank { null },
            isDigital               = current.isDigital,
            shipsFrom               = current.shipsFrom.ifBlank { null },
            shipsTo                 = current.shipsTo.ifEmpty { null },
            weightGrams             = current.weightGrams.toIntOrNull(),
            isActive                = current.isActive,
            images                  = newImages,
            variantsJson            = simpleVariantsJson,
            attributesJson          = variantAttributesJson,
            combinationsJson        = combinationsJson,
            expressZoneIds          = current.expressZoneIds.ifEmpty { null },
            tierType                = tierType,
            priceTiersJson          = priceTiersJson,
            isSlowDelivery          = current.isSlowDelivery,
            strikethroughPrice      = if (current.isSlowDelivery) current.strikethroughPrice.ifBlank { null } else null,
            digitalFile             = digitalBytes,
            digitalFileName         = digitalFilename,
            digitalFileMimeType     = digitalMimeType,
        )
    }

    result
        .onSuccess  { _state.value = VendorProductFormViewModel.UiState.Success }
        .onFailure  { e -> (_state.value as? VendorProductFormViewModel.UiState.Form)?.let {
            _state.value = it.copy(isSubmitting = false, serverError = e.message ?: "Erreur lors de la sauvegarde.")
        }}
}
