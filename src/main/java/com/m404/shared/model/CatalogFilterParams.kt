/*
 * Holds catalog filter choices and builds a URL query string from them. The page is always first,
 * unset filters are left out, and values go through urlEncode.
 */
package com.m404.shared.model

import com.m404.shared.util.urlEncode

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
    fun toQueryString(): String = buildList {
        add("page=$page")
        // A blank q is dropped, but the other filters are added even when they are empty strings.
        q?.takeIf { it.isNotBlank() }?.let { add("q=${urlEncode(it)}") }
        category?.let { add("category=${urlEncode(it)}") }
        priceMin?.let { add("price_min=${urlEncode(it)}") }
        priceMax?.let { add("price_max=${urlEncode(it)}") }
        shipsFrom?.let { add("ships_from=${urlEncode(it)}") }
        type?.let { add("type=${urlEncode(it)}") }
        shop?.let { add("shop=${urlEncode(it)}") }
        // Sort is added without encoding and only when it is not the default, so page 2 with no
        // filters gives "page=2".
        if (sort != "newest") add("sort=$sort")
    }.joinToString("&")
}
