/*
 * Renders one row of a lazy list of catalog products. The entry at the row index is shown as a 140
 * dp wide card holding its title, and tapping the card passes that entry to onShopClick. The list
 * calls invoke once per row, and invoke forwards its arguments unchanged to content.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.m404.shared.model.CatalogProductSummaryDto

import kotlin.jvm.internal.Lambda

/**
 * onShopClick receives the tapped summary object itself, not its index.
 */
class VendorCatalogProductCardItemsContent(
    private val items: List<Any>,
    private val onShopClick: (CatalogProductSummaryDto) -> Unit,
) :
    Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Every entry in items must be a CatalogProductSummaryDto, or the cast throws
     * ClassCastException before anything is drawn.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index] as CatalogProductSummaryDto
        Card(
            modifier =
                Modifier
                    .width(140.dp)
                    .clickable { onShopClick(item) },
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The 8 dp padding on each side leaves at most 124 dp of the card's 140 dp width for
            // the title.
            Text(
                text = item.title,
                modifier = Modifier.padding(8.dp),
            )
        }
    }

    // A compiled composable lambda takes the composer and the change flags as its last two arguments
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
        p3: Composer,
        p4: Int,
    ) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(p1, p2, p3, p4)
    }
}
