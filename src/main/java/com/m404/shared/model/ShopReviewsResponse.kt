package com.m404.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A shop with one page of its reviews; shop is required, a missing page decodes as empty.
 */
@Serializable
data class ShopReviewsResponse(
    val shop: ShopReviewsShopDto,
    val reviews: ReviewPage = ReviewPage(),
) {
    /** A page of reviews with its page bounds. */
    @Serializable
    data class ReviewPage(
        val data: List<ReviewDto> = emptyList(),
        @SerialName("current_page") val currentPage: Int = 1,
        @SerialName("last_page") val lastPage: Int = 1,
    )
}
