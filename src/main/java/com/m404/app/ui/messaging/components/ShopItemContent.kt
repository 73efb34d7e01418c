/*
 * Renders one shop row of a lazy list: each call takes items[index] from the ShopListItemDto list
 * and emits a ShopPickerCard. All rows share one coroutine scope, EmbedApi, selection callback and
 * the resolving and error states. A click calls resolveAndSelect with the kind "shop" and the
 * row's slug, along with those shared values.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.m404.shared.api.EmbedApi
import com.m404.shared.model.EmbedData
import com.m404.shared.model.ShopListItemDto

import kotlinx.coroutines.CoroutineScope

class ShopItemContent(
    private val items: List<ShopListItemDto>,
    private val coroutineScope: CoroutineScope,
    private val embedApi: EmbedApi,
    private val onEmbedSelected: (EmbedData) -> Unit,
    private val resolving: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        // Flags already set in $changed are kept; the scope and the index are compared with the
        // composer only when the caller left their bits clear.
        var dirty = `$changed`
        if ((`$changed` and 6) == 0) {
            dirty = dirty or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        if ((`$changed` and 0x30) == 0) {
            dirty = dirty or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // Skip only when neither the scope nor the index changed and the composer allows skipping
        if ((dirty and 0x93) != 0x92 || !`$composer`.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val item = items[index]
            `$composer`.startReplaceGroup(1332288733)
            // enabled is false for every row while isResolving reports true for the shared
            // resolving state.
            val enabled = !isResolving(resolving)
            `$composer`.startReplaceGroup(-1896678918)
            val invalid = (
                `$composer`.changedInstance( coroutineScope ) or `$composer`.changedInstance( embedApi ) or
                `$composer`.changed( onEmbedSelected ) or `$composer`.changedInstance( item ))
            var it = `$composer`.rememberedValue()
            // The lambda captures item.slug when it is created; because item is part of the change
            // check, a different item at this index yields a new lambda.
            if (invalid || it === Composer.Empty) {
                it = {
                    resolveAndSelect(coroutineScope, resolving, error, embedApi, onEmbedSelected, "shop", item.slug)
                }
                `$composer`.updateRememberedValue(it)
            }
            val onClick = it as () -> Unit
            `$composer`.endReplaceGroup()
            ShopPickerCard(
                item, enabled, onClick,
                `$composer`, 0,
            )
            // Closes the group opened before enabled was read; groups must close in the reverse
            // order of opening.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed and skipping is allowed, so the composer keeps this row's previous
            // output.
            `$composer`.skipToGroupEnd()
        }
    }
}
