/*
 * Prefetches product thumbnails into Coil's cache. Both public methods take at most the first 12
 * products, use the thumbnail URL or else the primary image URL, turn relative paths into full
 * URLs and drop duplicates. They then pass the list to one shared helper, which launches a single
 * coroutine in the caller's scope and enqueues one 300x300 request per URL.
 */
package com.m404.app.data.cache

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Size
import com.m404.app.util.Constants
import com.m404.shared.model.HomeProductDto
import com.m404.shared.model.ProductSummaryDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enqueues Coil image requests for a list of products so the thumbnails
 * land in Coil's cache ahead of display.
 *
 * Fire-and-forget: failures are silently ignored.
 */
object ProductImagePreloader {
    /**
     * The cap is applied before products without images are dropped and before duplicates are
     * removed. So if 3 of the first 12 products have no URL, only 9 requests are made.
     */
    private const val PREFETCH_CAP = 12

    fun preloadHomeProducts(
        context: Context,
        imageLoader: ImageLoader,
        products: List<HomeProductDto>,
        scope: CoroutineScope,
    ) {
        // A path such as "/img/a.jpg" gets Constants.BASE_URL prepended, while any value starting
        // with "http", including "https", is kept as is.
        val urls = products.take(PREFETCH_CAP)
            .mapNotNull { dto ->
                (dto.thumbnailUrl ?: dto.primaryImageUrl)?.let { url ->
                    if (url.startsWith("http")) url else "${Constants.BASE_URL}$url"
                }
            }
            .distinct()
        enqueueRequests(context, imageLoader, urls, scope)
    }

    fun preloadProductList(
        context: Context,
        imageLoader: ImageLoader,
        products: List<ProductSummaryDto>,
        scope: CoroutineScope,
    ) {
        val urls = products.take(PREFETCH_CAP)
            .mapNotNull { dto ->
                (dto.thumbnailUrl ?: dto.primaryImageUrl)?.let { url ->
                    if (url.startsWith("http")) url else "${Constants.BASE_URL}$url"
                }
            }
            .distinct()
        enqueueRequests(context, imageLoader, urls, scope)
    }

    private fun enqueueRequests(
        context: Context,
        imageLoader: ImageLoader,
        urls: List<String>,
        scope: CoroutineScope,
    ) {
        // The caller returns at once, and the loop runs later inside the given scope.
        scope.launch {
            urls.forEach { url ->
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(Size(300, 300))
                    .build()
                imageLoader.enqueue(request)
            }
        }
    }
}
