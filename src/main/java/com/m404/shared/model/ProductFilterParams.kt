/*
 * Holds product listing filter choices and turns them into string query parameters, leaving out
 * unset values.
 */
package com.m404.shared.model

data class ProductFilterParams(
    val page: Int = 1,
    val priceMin: Double? = null,
    val priceMax: Double? = null,
    val shipsFrom: String? = null,
    val type: String? = null,
    val sort: String = "newest",
    val expressOnly: Boolean = false,
    val lat: Double? = null,
    val lng: Double? = null,
    val categoryId: Int? = null,
    val deliveryMode: String? = null,
) {
    /**
     * With every field at its default, the map holds only page=1.
     */
    fun toQueryParams(): Map<String, String> = buildMap {
        put("page", page.toString())
        // Doubles use Kotlin's toString, so 10.0 is sent as "10.0".
        priceMin?.let { put("price_min", it.toString()) }
        priceMax?.let { put("price_max", it.toString()) }
        shipsFrom?.let { put("ships_from", it) }
        type?.let { put("type", it) }
        if (sort != "newest") put("sort", sort)
        // Coordinates are sent only alongside express_only=1 and are dropped otherwise, even when
        // set.
        if (expressOnly) {
            put("express_only", "1")
            lat?.let { put("lat", it.toString()) }
            lng?.let { put("lng", it.toString()) }
        }
        categoryId?.let { put("category_id", it.toString()) }
        deliveryMode?.let { put("delivery_mode", it) }
    }
}
