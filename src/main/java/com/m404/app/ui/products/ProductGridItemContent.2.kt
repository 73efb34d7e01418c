package com.m404.app.ui.products

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.m404.app.ui.products.components.ProductCard
import com.m404.shared.model.ProductSummaryDto

/**
 * Grid cell for one index. It draws a ProductCard and passes the product's slug to onProductClick
 * on click.
 */
internal class ProductGridItemContent(
    private val items: List<Any>,
    private val onProductClick: (String) -> Unit
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(p0: LazyGridItemScope, index: Int, composer: Composer, unused: Int) {
        var unused = unused

        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")

        // If the caller left the scope bits (mask 6) unset, they are filled from composer.changed:
        // 4 means changed, 2 means the same.
        if ((unused and 6) == 0) {
            unused = unused or if (composer.changed(p0)) 4 else 2
        }

        // The same is done for index, using bits 32 (changed) and 16 (same).
        if ((unused and 48) == 0) {
            unused = unused or if (composer.changed(index)) 32 else 16
        }

        // 147 = 128 + 16 + 2 + 1. A result of 146 needs bits 128, 16 and 2 set and bit 1 clear,
        // which is the only case where skipping is allowed.
        val unsafe = unused and 147

        if (unsafe == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(699646206, unused, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
        }

        // Every element of items must be a ProductSummaryDto, or this cast throws.
        val product = items[index] as ProductSummaryDto

        composer.startReplaceGroup(1972333569)
        // The click callback is rebuilt when onProductClick or the product instance changes, so a
        // reused cell opens its own product's slug and not an earlier one.
        composer.startReplaceGroup(-1460393247)
        val changed = composer.changed(onProductClick) or composer.changedInstance(product)
        val rememberedValue = composer.rememberedValue()
        val value = if (changed || rememberedValue === Composer.Empty) {
            object : Function0<Unit> {
                override fun invoke() {
                    onProductClick.invoke(product.slug)
                }
            }.also { composer.updateRememberedValue(it) }
        } else {
            rememberedValue
        }
        val onClick = value as Function0<kotlin.Unit>
        composer.endReplaceGroup()

        ProductCard(
            product = product,
            onClick = onClick,
            modifier = null,
            imageUrl = null,
            composer = composer,
            changed = 0,
            mask0 = 12
        )
        // This closes the outer group. The two endReplaceGroup calls must stay in reverse order of
        // their matching starts.
        composer.endReplaceGroup()

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
