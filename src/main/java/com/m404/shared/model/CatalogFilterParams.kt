package com.m404.shared.model

data class CatalogFilterParams(
    val page: Int = 1,
    val q: String? = null,
    val category: String? = null,
    val priceMin: String? = null,
    val priceMax: String? = null,
    val shipsFrom: String? = null,
    val type: String? = null,
    val shop: String? = null,
    val sort: String = "newest",
) {
    /**
     * Null fields are skipped and page always leads, so default params give just "page=1".
     */
    fun toQueryString(): String = buildList {
        add("page=$page")
        q?.takeIf { it.isNotBlank() }?.let { add("q=$it") }
        category?.let { add("category=$it") }
        priceMin?.let { add("price_min=$it") }
        priceMax?.let { add("price_max=$it") }
        shipsFrom?.let { add("ships_from=$it") }
        type?.let { add("type=$it") }
        shop?.let { add("shop=$it") }
        // The default "newest" sort is left out, so it never appears in the string.
        if (sort != "newest") add("sort=$sort")
    }.joinToString("&")
}
