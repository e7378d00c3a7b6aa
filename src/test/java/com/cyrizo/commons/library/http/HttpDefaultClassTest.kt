/*
 * Tests the HTTP layer behind FlyAway and HttpDefaultClass.Builder. Requests go either to
 * LibraryTest's gateway or to a MockWebServer with queued responses. The tests cover a full
 * create, read, update and delete round trip, default headers and query encoding, JWT replacement
 * from response headers, one token refresh on 401, and how errors turn into statuses or thrown
 * exceptions.
 */
package com.cyrizo.commons.library.http

import com.cyrizo.LibraryTest
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException
import com.cyrizo.commons.library.exceptions.NotConnectedException
import com.cyrizo.commons.library.models.internal.QueryParameters
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpDefaultClassTest : LibraryTest() {

    /** Points the library at a plain MockWebServer that answers with the given responses. */
    private fun server(vararg responses: MockResponse) = MockWebServer().apply {
        // Responses are served in queue order, one per request; because gatewayURL is repointed,
        // refresh calls also consume queued responses.
        responses.forEach { enqueue(it) }
        start()
        settings.gatewayURL = "http://127.0.0.1:$port"
    }

    @Test
    fun requestsReachTheGatewayAndComeBackAsResults() {
        // After delete, the final get of the same path is expected to report NOT_FOUND.
        val post = FlyAway.post(context, "/kernel/userpref/color", "blue", null, "test", null)
        assertEquals(RequestStatus.COMPLETED, post.status)
        assertEquals(RequestStatus.COMPLETED, FlyAway.put(context, "/kernel/userpref/color", "red", null, "test", null).status)
        val get = FlyAway.get<String>(context, "/kernel/userpref/color", null, "test", null)
        assertEquals(RequestStatus.COMPLETED, get.status)
        assertEquals("red", get.resultAsString)
        assertEquals(RequestStatus.COMPLETED, FlyAway.delete(context, "/kernel/userpref/color", "test", null).status)
        val missing = FlyAway.get<String>(context, "/kernel/userpref/color", null, "test", null)
        assertEquals(RequestStatus.NOT_FOUND, missing.status)
    }

    @Test
    fun requestsCarryTheDefaultHeadersAndQuery() {
        val server = server(MockResponse())
        val query = QueryParameters(hashMapOf("k+1" to arrayListOf("a b", "c&d")))
        FlyAway.get<String>(context, "/path", query, "test", hashMapOf("X-Extra" to "1"))
        val request = server.takeRequest()
        // QueryParameters encoding: the space becomes '+', '&' becomes %26, the '+' in the key
        // stays literal, and the key repeats for each list value.
        assertEquals("/path?k+1=a+b&k+1=c%26d", request.path)
        assertEquals(gateway.jwt, request.getHeader("X-Authorization"))
        assertEquals("Android", JSONObject(request.getHeader("X-User-Agent")).getString("deviceType"))
        assertEquals("application/json", request.getHeader("Accept"))
        assertEquals("application/json", request.getHeader("Content-Type"))
        assertEquals("1", request.getHeader("X-Extra"))
        val map = HttpDefaultClass.Builder(context, false, "/path", mapOf("k y" to "v&w")).get().request
        // A plain map goes through another encoding: the space in the key becomes %20 and '&'
        // becomes %26.
        assertEquals("k%20y=v%26w", map.url().encodedQuery())
        server.shutdown()
    }

    @Test
    fun aJwtInAResponseReplacesTheSavedOne() {
        val server = server(MockResponse().setHeader("X-Authorization", "jwt-2"),
            MockResponse().setHeader("X-Authorization", ""), MockResponse())
        // The responses carry jwt-2, then an empty header, then no header; only the non-empty
        // value replaces the token, so jwt-2 remains.
        repeat(3) { FlyAway.get<String>(context, "/path", null, "test", null) }
        assertEquals("jwt-2", settings.savedJWTToken)
        server.shutdown()
    }

    @Test
    fun anExpiredJwtIsRefreshedOnceAndTheRequestRetried() {
        val first = gateway.jwt
        // The gateway now rejects the current token, and the post still completes after a refresh
        // that saves the gateway's new token.
        gateway.expireJwt()
        val result = FlyAway.post(context, "/kernel/userpref/color", "blue", null, "test", null)
        assertEquals(RequestStatus.COMPLETED, result.status)
        assertNotEquals(first, settings.savedJWTToken)
        assertEquals(gateway.jwt, settings.savedJWTToken)

        val server = server(MockResponse().setResponseCode(401),
            MockResponse().setHeader("X-Authorization", "jwt-2"), MockResponse().setResponseCode(401),
            MockResponse().setResponseCode(401))
        // Trace: a 401, the refresh answered with jwt-2, then the retry gets a 401, giving
        // NotConnectedException after 3 requests, so the refresh and the retry each happen once.
        val request = HttpDefaultClass.Builder(context, true, "/path").get()
        assertTrue(request.response.exception is NotConnectedException)
        assertEquals(3, server.requestCount)
        // Reading response again sends exactly one more request, which gets the last 401, with no
        // second refresh.
        assertTrue(request.response.exception is NotConnectedException)
        assertEquals(4, server.requestCount)
        server.shutdown()
    }

    @Test
    fun aRefusedRefreshComesBackAs401WithItsMessage() {
        // A 401 is followed by a refresh refused with body "expired"; the result is FAILED with
        // NotConnectedException and carries that body as its text.
        val server = server(MockResponse().setResponseCode(401), MockResponse().setResponseCode(401).setBody("expired"))
        val result = FlyAway.get<String>(context, "/path", null, "test", null)
        assertEquals(RequestStatus.FAILED, result.status)
        assertTrue(result.exception is NotConnectedException)
        assertEquals("expired", result.resultAsString)
        server.shutdown()
    }

    @Test
    fun unavailableSlowAndUnreachableGateways() {
        val server = server(MockResponse().setResponseCode(503), MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        try {
            // A 503 is thrown as CyrizoDisabledException instead of being returned as a result.
            FlyAway.get<String>(context, "/path", null, "test", null)
            throw AssertionError("no CyrizoDisabledException")
        } catch (expected: CyrizoDisabledException) {
        }
        // With no response at all, the request times out and comes back as FAILED with "Request
        // Timed Out".
        val slow = FlyAway.get<String>(context, "/path", null, "test", null)
        assertEquals(RequestStatus.FAILED, slow.status)
        assertEquals("Request Timed Out", slow.resultAsString)
        server.shutdown()

        settings.gatewayURL = "http://gateway.invalid"
        try {
            // A host that cannot be reached is thrown as NotConnectedException.
            FlyAway.get<String>(context, "/path", null, "test", null)
            throw AssertionError("no NotConnectedException")
        } catch (expected: NotConnectedException) {
        }
    }
}
