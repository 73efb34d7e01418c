/*
 * Draws one product as a clickable card: a square cropped image, a title of up to two lines, the
 * shop name, a price line, and a struck-through old price when the product has one. The image
 * comes from the caller's imageUrl, else the thumbnail, else the primary image. Paths relative to
 * the server are prefixed with the base URL.
 */
package com.m404.app.ui.products.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.m404.app.util.Constants
import com.m404.shared.model.ProductSummaryDto

/** A product tile: image ([imageUrl] or the product's own), title, shop and price. */
@Composable
fun ProductCard(
    product: ProductSummaryDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    imageUrl: String? = null,
) {
    Card(modifier.fillMaxWidth().clickable(onClick = onClick)) {
        // A path such as "/img/a.jpg" becomes Constants.BASE_URL followed by that path, and
        // absolute URLs pass unchanged; when all three sources are null, the model is null.
        AsyncImage(
            model = (imageUrl ?: product.thumbnailUrl ?: product.primaryImageUrl)?.let { if (it.startsWith("/")) Constants.BASE_URL + it else it },
            contentDescription = product.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            contentScale = ContentScale.Crop,
        )
        Column(Modifier.padding(8.dp)) {
            Text(product.title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(product.shop.name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            // A price label from the server wins; otherwise the effective price is formatted with
            // two decimals in the default locale, so 12.5 shows as "12.50 €" or "12,50 €"
            // depending on the device.
            Text(
                product.priceLabel ?: String.format("%.2f \u20ac", product.getEffectivePrice()),
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            product.strikethroughPrice?.let {
                Text(String.format("%.2f \u20ac", it), textDecoration = TextDecoration.LineThrough, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
