/*
 * Wraps the vendor catalog endpoints of the backend (browsing products and shops, the cart,
 * checkout and payment, and order history) as suspend calls that return Kotlin Result values. Each
 * method builds a URL under one shared base path, makes a single call on the PlatformHttpClient,
 * and turns the HttpResult into either a decoded response model or an exception. Request bodies
 * are encoded and responses decoded with one shared Json instance. The class keeps no state
 * between calls, so methods can be called in any order.
 */
package com.m404.shared.api

import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.CatalogAddToCartRequest
import com.m404.shared.model.CatalogCartActionResponse
import com.m404.shared.model.CatalogCreateOrderRequest
import com.m404.shared.model.CatalogCreateOrderResponse
import com.m404.shared.model.CatalogFilterParams
import com.m404.shared.model.CatalogUpdateCartItemRequest
import com.m404.shared.model.VendorCatalogBrowseResponse
import com.m404.shared.model.VendorCatalogCartResponse
import com.m404.shared.model.VendorCatalogCheckoutResponse
import com.m404.shared.model.VendorCatalogOrderDetailResponse
import com.m404.shared.model.VendorCatalogOrdersResponse
import com.m404.shared.model.VendorCatalogPaymentResponse
import com.m404.shared.model.VendorCatalogProductResponse
import com.m404.shared.model.VendorCatalogShopDetailResponse
import com.m404.shared.model.VendorCatalogShopsResponse
import com.m404.shared.network.HttpResult
import com.m404.shared.network.PlatformHttpClient
import com.m404.shared.util.Constants
import kotlinx.serialization.json.Json

/**
 * Stateless client. The only things it holds are the injected HTTP client, the Json configuration
 * and the base URL, and none of them change after construction.
 */
class VendorCatalogApi(
    private val http: PlatformHttpClient,
) {
    /**
     * ignoreUnknownKeys lets the server add fields that the models do not declare without breaking
     * decoding. coerceInputValues replaces a null on a non-nullable property that has a default,
     * or an unknown enum value, with that property's default instead of failing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Every endpoint path below is appended to this prefix, so a change here moves all catalog
     * calls together.
     */
    private val baseUrl = "${Constants.BASE_URL}/api/v1/vendor/catalog"

    // ── Catalog Browsing ─────────────────────────────────────────────────────

    suspend fun getProducts(filters: CatalogFilterParams): Result<VendorCatalogBrowseResponse> {
        // All filtering, sorting and paging for the product list travels in the query string
        // produced by the filter object; the path itself is the bare base URL.
        val url = "$baseUrl?${filters.toQueryString()}"
        // The when is used as an expression, so it must cover every HttpResult case. A body that
        // cannot be decoded makes decodeFromString throw, and that exception escapes the function
        // rather than becoming Result.failure. A 304 is reported as a failure because no cached
        // copy is kept here to fall back on.
        return when (val result = http.get(url)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogBrowseResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * The product slug is placed into the path exactly as given.
     */
    suspend fun getProduct(slug: String): Result<VendorCatalogProductResponse> {
        return when (val result = http.get("$baseUrl/products/$slug")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogProductResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Pages start at 1 by default, and the page number is sent as a query parameter.
     */
    suspend fun getShops(page: Int = 1): Result<VendorCatalogShopsResponse> {
        return when (val result = http.get("$baseUrl/shops?page=$page")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogShopsResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    /**
     * Fetches a single shop by slug. The page parameter presumably pages the products listed under
     * that shop.
     */
    suspend fun getShop(slug: String, page: Int = 1): Result<VendorCatalogShopDetailResponse> {
        return when (val result = http.get("$baseUrl/shops/$slug?page=$page")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogShopDetailResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Cart ──────────────────────────────────────────────────────────────────

    suspend fun getCart(): Result<VendorCatalogCartResponse> {
        // The cart is not identified by any parameter, so the HTTP client is expected to supply
        // the user's credentials; a 401 becomes UnauthorizedException.
        return when (val result = http.get("$baseUrl/cart")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogCartResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun addToCart(request: CatalogAddToCartRequest): Result<CatalogCartActionResponse> {
        // The request is encoded with its explicit serializer through the same Json instance that
        // is used for decoding.
        val body = json.encodeToString(CatalogAddToCartRequest.serializer(), request)
        return when (val result = http.post("$baseUrl/cart/add", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<CatalogCartActionResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                // The server may return a cart action response in the error body
                try {
                    // If the error text parses as a cart action response, the call returns
                    // Result.success even though the status was not 2xx. For example, a 422 whose
                    // message is a valid action JSON reaches the caller as a success, so callers
                    // must read the response fields rather than rely on isSuccess.
                    Result.success(json.decodeFromString<CatalogCartActionResponse>(result.message))
                } catch (e: Exception) {
                    // Any parse failure, such as a plain-text or HTML error message, falls back to
                    // the usual mapping from status code and message.
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun updateCartItem(itemId: Int, quantity: Int): Result<CatalogCartActionResponse> {
        // Only the quantity goes in the body; the item is identified by itemId in the path.
        val body = json.encodeToString(CatalogUpdateCartItemRequest.serializer(), CatalogUpdateCartItemRequest(quantity = quantity))
        return when (val result = http.put("$baseUrl/cart/$itemId", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<CatalogCartActionResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                try {
                    // Same recovery as addToCart: a cart action JSON in the error message is
                    // returned as a success.
                    Result.success(json.decodeFromString<CatalogCartActionResponse>(result.message))
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun removeCartItem(itemId: Int): Result<CatalogCartActionResponse> {
        // Unlike add and update, this call does not try to read a cart action response from an
        // error message, so every error status comes back as a failure.
        return when (val result = http.delete("$baseUrl/cart/$itemId")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<CatalogCartActionResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Checkout ──────────────────────────────────────────────────────────────

    suspend fun getCheckout(): Result<VendorCatalogCheckoutResponse> {
        // GET on the checkout path loads the checkout summary, while createOrder POSTs to the same
        // path.
        return when (val result = http.get("$baseUrl/checkout")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogCheckoutResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun createOrder(request: CatalogCreateOrderRequest): Result<CatalogCreateOrderResponse> {
        // The order request is encoded the same way as the cart requests before it is posted.
        val body = json.encodeToString(CatalogCreateOrderRequest.serializer(), request)
        return when (val result = http.post("$baseUrl/checkout", body)) {
            is HttpResult.Success -> Result.success(json.decodeFromString<CatalogCreateOrderResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> {
                try {
                    // An order response carried in an error message is returned as Result.success,
                    // so the caller has to check its contents to tell a rejected order from a
                    // created one.
                    Result.success(json.decodeFromString<CatalogCreateOrderResponse>(result.message))
                } catch (e: Exception) {
                    Result.failure(ApiException.fromHttpError(result.code, result.message))
                }
            }
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getPayment(orderId: String): Result<VendorCatalogPaymentResponse> {
        // The order ID is interpolated directly into the payment path.
        return when (val result = http.get("$baseUrl/checkout/payment/$orderId")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogPaymentResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    // ── Order History ─────────────────────────────────────────────────────────

    suspend fun getOrders(page: Int = 1): Result<VendorCatalogOrdersResponse> {
        // Order history is paged the same way as the shop list, starting from page 1.
        return when (val result = http.get("$baseUrl/orders?page=$page")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogOrdersResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }

    suspend fun getOrder(orderId: String): Result<VendorCatalogOrderDetailResponse> {
        // Fetches the detail of a single order, whose ID is interpolated into the path the same
        // way as in getPayment.
        return when (val result = http.get("$baseUrl/orders/$orderId")) {
            is HttpResult.Success -> Result.success(json.decodeFromString<VendorCatalogOrderDetailResponse>(result.body))
            is HttpResult.Unauthorized -> Result.failure(UnauthorizedException())
            is HttpResult.Error -> Result.failure(ApiException.fromHttpError(result.code, result.message))
            is HttpResult.NotModified -> Result.failure(ApiException(304, "Not modified"))
        }
    }
}
