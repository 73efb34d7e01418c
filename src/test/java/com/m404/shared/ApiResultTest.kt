/*
 * Tests how OrderApi and the admin APIs turn FakeHttpClient answers into Kotlin Result values, and
 * how ApiCacheManager stores, revalidates and drops bodies. Each test builds a fake client, points
 * one or more APIs at it, and checks both the returned results and the request lines the fake
 * recorded.
 */
package com.m404.shared

import com.m404.app.cache.ApiCacheManager
import com.m404.shared.api.AdminEscrowsApi
import com.m404.shared.api.AdminLedgerApi
import com.m404.shared.api.AdminOrdersApi
import com.m404.shared.api.AdminProductsApi
import com.m404.shared.api.AdminUsersApi
import com.m404.shared.api.OrderApi
import com.m404.shared.cache.CacheResult
import com.m404.shared.cache.CacheTier
import com.m404.shared.error.ApiException
import com.m404.shared.error.UnauthorizedException
import com.m404.shared.model.CatalogFilterParams
import com.m404.shared.network.HttpResult
import com.m404.shared.util.Constants
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiResultTest {
    /**
     * Current page 2 and total 25 are the values the cache test reads back, so each assertion
     * shows which body was served.
     */
    private val ordersJson = """{"orders":[],"pagination":{"current_page":2,"last_page":3,"total":25}}"""

    @Test
    fun `an action maps unauthorized, error and not-modified answers to failures`() = runBlocking {
        val http = FakeHttpClient { _, _, _ -> HttpResult.Unauthorized() }
        val api = OrderApi(http, ApiCacheManager(http))

        assertTrue(api.confirmDelivery("o1").exceptionOrNull() is UnauthorizedException)
        // The request is recorded even when the answer is Unauthorized, and it goes to the
        // delivery-confirmation path built from the id.
        assertEquals("POST ${Constants.BASE_URL}/api/v1/orders/o1/confirm-delivery", http.requests.single())

        http.answer = { _, _, _ -> HttpResult.Error(500, "boom") }
        // A 500 whose body does not parse as the response type becomes an ApiException carrying
        // that status.
        assertEquals(500, (api.confirmDelivery("o1").exceptionOrNull() as ApiException).code)

        // An error status whose body is the response type counts as an answer, not a failure.
        http.answer = { _, _, _ -> HttpResult.Error(422, """{"success":false,"error":"not shipped"}""") }
        assertEquals("not shipped", api.confirmDelivery("o1").getOrThrow().error)

        http.answer = { _, _, _ -> HttpResult.NotModified }
        // confirmDelivery sends no etag and goes through no cache, so a bare NotModified has no
        // body to fall back on and surfaces as code 304.
        assertEquals(304, (api.confirmDelivery("o1").exceptionOrNull() as ApiException).code)
    }

    @Test
    fun `the cache serves its body on not-modified and on errors, and refetches after invalidate`() = runBlocking {
        val http = FakeHttpClient { _, _, _ -> HttpResult.Success(ordersJson, "e1") }
        val cache = ApiCacheManager(http)
        val api = OrderApi(http, cache)

        assertEquals(2, api.getOrders(page = 2).getOrThrow().pagination.currentPage)
        // Fresh within the tier's time: no second request.
        assertEquals(2, api.getOrders(page = 2).getOrThrow().pagination.currentPage)
        // The second getOrders was served from the SHORT tier without calling the client.
        assertEquals(1, http.requests.size)

        http.answer = { _, _, _ -> HttpResult.NotModified }
        val url = "${Constants.BASE_URL}/api/v1/orders?page=2&per_page=10"
        assertEquals(CacheResult.NotModified(ordersJson), cache.get(url, CacheTier.SHORT, forceRefresh = true))
        // The forced refetch sends the etag "e1" that the first Success carried.
        assertEquals("GET $url etag=e1", http.requests.last())
        // The API reads the NotModified body, so total 25 comes from the stored JSON.
        assertEquals(25, api.getOrders(page = 2, forceRefresh = true).getOrThrow().pagination.total)

        http.answer = { _, _, _ -> HttpResult.Error(503, "down") }
        assertEquals(CacheResult.ErrorWithStale(ordersJson, 503, "down"), cache.get(url, CacheTier.SHORT, true))
        // With a stale body kept, a 503 still yields a successful page.
        assertTrue(api.getOrders(page = 2, forceRefresh = true).isSuccess)

        cache.invalidate("/orders")
        // invalidate("/orders") drops the stored entry, so the 503 has no stale body and fails.
        assertEquals(503, (api.getOrders(page = 2).exceptionOrNull() as ApiException).code)
        http.answer = { _, _, _ -> HttpResult.Unauthorized() }
        assertTrue(api.getOrders(page = 2).exceptionOrNull() is UnauthorizedException)
    }

    @Test
    fun `admin searches and catalog filters go out URL-encoded, a ban reason as one JSON string`() = runBlocking {
        val http = FakeHttpClient { _, _, _ -> HttpResult.NotModified }
        AdminOrdersApi(http).getOrders(search = "a&b c")
        AdminEscrowsApi(http).getEscrows(search = "a&b c")
        AdminProductsApi(http).getProducts(search = "a&b c")
        AdminLedgerApi(http).getTransactions(search = "a&b c")
        AdminUsersApi(http).getUsers(search = "a&b c")
        val admin = "GET ${Constants.BASE_URL}/api/v1/admin"
        // Each search "a&b c" is form-encoded as a%26b+c, and the ledger alone adds per_page=30
        // before search.
        assertEquals(listOf("$admin/orders?page=1&search=a%26b+c", "$admin/escrows?page=1&search=a%26b+c",
            "$admin/products?page=1&search=a%26b+c", "$admin/ledger?page=1&per_page=30&search=a%26b+c",
            "$admin/users?page=1&search=a%26b+c"), http.requests)
        // Parameters left unset are omitted, and '#' is escaped as %23.
        assertEquals("page=2&q=tea+%26+cake&shop=a%23b", CatalogFilterParams(page = 2, q = "tea & cake", shop = "a#b").toQueryString())

        AdminUsersApi(http).banUser("7", "spam,\n\"again\"", 60)
        // The comma, newline and quotes in the reason are JSON-escaped inside one string, and
        // duration is a number.
        assertEquals("""{"reason":"spam,\n\"again\"","duration":60}""", http.lastBody)
    }
}
