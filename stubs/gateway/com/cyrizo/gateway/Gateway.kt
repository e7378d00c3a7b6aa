/*
 * Stand-in for the library's backend gateway, the Cyrizo server that can't be had here: a small
 * working server on loopback, built on mockwebserver's Dispatcher, keeping its state in memory.
 * It serves the paths the library calls (JWT refresh, user preferences, analytics, devices) and
 * answers 401 to any request that does not carry the JWT it currently accepts.
 */
package com.cyrizo.gateway

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Gateway : Dispatcher() {
    private val server = MockWebServer()
    private val issued = HashSet<String>()

    /** The JWT that requests must carry now; null once it expired, until a refresh. */
    @Volatile
    var jwt: String? = issue()
        private set

    /** User preferences by key, as the text that was sent. */
    val preferences = ConcurrentHashMap<String, String>()
    /** Every analytics event received. */
    val ctxData = CopyOnWriteArrayList<JSONObject>()
    /** The device last sent. */
    @Volatile
    var device: JSONObject? = null
        private set
    /** Association ids by device id. */
    val associations = ConcurrentHashMap<String, MutableSet<String>>()

    /** Starts on a free port of 127.0.0.1 and returns the URL to use as the gateway URL. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() = server.shutdown()

    /** The JWT stops being accepted; a refresh with it still gets a new one. */
    @Synchronized
    fun expireJwt() {
        jwt = null
    }

    private fun issue() = UUID.randomUUID().toString().also { issued.add(it) }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val token = request.getHeader("X-Authorization")
        val segments = request.requestUrl.pathSegments().filter { it.isNotEmpty() }
        val path = "/" + segments.joinToString("/")
        if (request.method == "POST" && path == "/sso/jwt/refresh") {
            if (token !in issued) return status(401)
            jwt = issue()
            return status(200).setHeader("X-Authorization", jwt!!)
        }
        if (token == null || token != jwt) return status(401)
        val body = request.body.readUtf8()
        return try {
            when {
                path == "/kernel/userpref" -> userPreferences(request.method, body)
                path.startsWith("/kernel/userpref/") -> userPreference(request.method, segments.drop(2).joinToString("/"), body)
                path == "/context/ctxdata" && request.method == "POST" -> ctxData(body)
                path == "/sso/devices" && request.method == "PUT" -> status(200).also { device = JSONObject(body) }
                segments.size >= 4 && path.startsWith("/sso/devices/") && segments[3] == "associations" ->
                    association(request.method, segments[2], segments.getOrNull(4), body)
                else -> status(404)
            }
        } catch (e: JSONException) {
            status(400)
        }
    }

    private fun userPreferences(method: String, body: String) = when (method) {
        "POST" -> JSONObject(body).getJSONObject("data").let { data ->
            data.keys().forEach { preferences[it] = data.get(it).toString() }
            status(200)
        }
        "DELETE" -> status(200).also { preferences.clear() }
        else -> status(405)
    }

    private fun userPreference(method: String, key: String, body: String) = when (method) {
        "GET" -> preferences[key]?.let { status(200).setBody(it) } ?: status(404)
        "PUT" -> if (preferences.containsKey(key)) status(200).also { preferences[key] = body } else status(404)
        "POST" -> status(200).also { preferences[key] = body }
        "DELETE" -> if (preferences.remove(key) != null) status(200) else status(404)
        else -> status(405)
    }

    /** Keeps the events only when every one has dataTypeID, value and timestamp. */
    private fun ctxData(body: String): MockResponse {
        val events = JSONArray(body)
        val received = (0 until events.length()).map { events.getJSONObject(it) }
        if (received.any { !it.has("dataTypeID") || !it.has("value") || !it.has("timestamp") }) return status(400)
        ctxData.addAll(received)
        return status(200)
    }

    private fun association(method: String, deviceId: String, associationId: String?, body: String): MockResponse {
        val ids = associations.getOrPut(deviceId) { ConcurrentHashMap.newKeySet() }
        return when {
            method == "POST" && associationId == null -> status(200).also { ids.add(JSONObject(body).getString("associationId")) }
            method == "DELETE" && associationId != null -> if (ids.remove(associationId)) status(200) else status(404)
            else -> status(405)
        }
    }

    private fun status(code: Int) = MockResponse().setResponseCode(code)
}
