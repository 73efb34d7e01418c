/*
 * Renders one row of a lazy list of catalog images. For a row index it takes that entry from items
 * and shows its url as a 250 dp square image, clipped to 12 dp rounded corners and labelled with
 * the product title. The list calls invoke once per row, and invoke passes its arguments straight
 * to content.
 */
package com.m404.app.ui.vendor.catalog

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.m404.shared.model.CatalogImageDto
import com.m404.shared.model.CatalogProductDetailDto

import kotlin.jvm.internal.Lambda

/**
 * items is indexed directly by the row index, so the list's item count must not exceed items.size.
 * product is only read for its title.
 */
class VendorCatalogImageItemsContent(
    private val items: List<Any>,
    private val product: CatalogProductDetailDto,
) :
    Lambda<Unit>(4),
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Every entry must be a CatalogImageDto, or the cast throws ClassCastException. Crop fills the
     * whole 250 by 250 square and trims any overflow.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val item = items[index]
        AsyncImage(
            model = (item as CatalogImageDto).url,
            contentDescription = product.title,
            modifier =
                Modifier
                    .size(250.dp)
                    .clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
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
