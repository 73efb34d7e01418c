package com.m404.shared.i18n

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * UI text table. Instance members are read through [LocalStrings]; the companion holds the few
 * texts read directly as Strings.x.
 */
class Strings(
    val vendor_reviews: VendorReviews = VendorReviews(),
) {
    class VendorReviews(
        val vendor_review_list: VendorReviewList = VendorReviewList(),
    )

    class VendorReviewList(
        val vendor_reviews_load_more: String = "Load more",
    )

    companion object {
        const val helpTitle: String = "Help"
        const val errorUnknown: String = "Unknown error"
        const val ctaRetry: String = "Retry"
    }
}

/** The current [Strings]; defaults to the built-in English texts. */
val LocalStrings = staticCompositionLocalOf { Strings() }
