/*
 * Tests CyrizoPreferences, a remote key-value store kept in the gateway's user preferences. Puts
 * send values, and gets parse them back into the requested type and deliver them through callbacks
 * on the main looper. Puts may pass a null callback; then nothing signals completion, so tests
 * poll gateway.preferences. Reads go through LibraryTest's helpers, which idle the main looper
 * until a callback fires.
 */
package com.cyrizo.internal.models.preferences

import android.os.Looper
import com.cyrizo.LibraryTest
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException
import com.cyrizo.commons.library.exceptions.NotFoundException
import com.cyrizo.commons.library.models.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CyrizoPreferencesTest : LibraryTest() {
    private lateinit var prefs: CyrizoPreferences

    class Point() : JsonParser {
        var x = 0
        constructor(x: Int) : this() { this.x = x }
        /**
         * A Point is written as {"x": n}, and fromJson reads x back from that text.
         */
        override fun toJson(): JSONObject = JSONObject().put("x", x)
        override fun fromJson(json: String) { x = JSONObject(json).getInt("x") }
    }

    @Before
    fun createPreferences() {
        prefs = CyrizoPreferences(context)
    }

    @Test
    fun valuesPutComeBackOnTheMainLooper() {
        assertNull(outcomeOf { prefs.putInt("visits", 3, it) })
        assertNull(outcomeOf { prefs.putString("name", "Ana", it) })
        assertNull(outcomeOf { prefs.putStringList("tags", arrayListOf("a", "b"), it) })
        // The gateway holds values as text, so the int 3 is stored as "3".
        assertEquals("3", gateway.preferences["visits"])
        val onMain = awaitMain<Boolean> { done ->
            prefs.getInt("visits", 0, object : ObjectResultCallback<Int> {
                // The callback must get 3 and also run on the main looper.
                override fun onSuccess(value: Int) = done(value == 3 && Looper.myLooper() == Looper.getMainLooper())
                override fun onFailure(exception: Exception) = done(false)
            })
        }
        assertTrue(onMain)
        assertEquals("Ana", valueOf<String> { prefs.getString("name", "", it) })
        assertEquals(listOf("a", "b"), valueOf<ArrayList<String>> { prefs.getStringList("tags", it) })
    }

    @Test
    fun eachKindReadsBackAsItsType() {
        prefs.putBoolean("b", true, null)
        prefs.putDouble("d", 2.5, null)
        // 5_000_000_000 is larger than the Int range, so it only comes back intact if kept as a
        // Long.
        prefs.putLong("l", 5_000_000_000L, null)
        prefs.putBooleanList("bl", arrayListOf(true, false), null)
        prefs.putDoubleList("dl", arrayListOf(1.5, 2.0), null)
        prefs.putIntList("il", arrayListOf(1, 2), null)
        prefs.putLongList("ll", arrayListOf(4L), null)
        assertNull(outcomeOf { prefs.putObject("p", Point(5), it) })
        assertNull(outcomeOf { prefs.putObjectList("pl", arrayListOf(Point(1), Point(2)), it) })
        // Seven of the nine puts have no callback, so the test waits until the gateway holds all
        // nine keys.
        while (gateway.preferences.size < 9) Thread.sleep(10)

        assertEquals(true, valueOf<Boolean> { prefs.getBoolean("b", false, it) })
        assertEquals(2.5, valueOf<Double> { prefs.getDouble("d", 0.0, it) })
        assertEquals(5_000_000_000L, valueOf<Long> { prefs.getLong("l", 0, it) })
        assertEquals(listOf(true, false), valueOf<ArrayList<Boolean>> { prefs.getBooleanList("bl", it) })
        assertEquals(listOf(1.5, 2.0), valueOf<ArrayList<Double>> { prefs.getDoubleList("dl", it) })
        assertEquals(listOf(1, 2), valueOf<ArrayList<Int>> { prefs.getIntList("il", it) })
        assertEquals(listOf(4L), valueOf<ArrayList<Long>> { prefs.getLongList("ll", it) })
        assertEquals(5, (valueOf<Point> { prefs.getObject("p", Point::class.java, it) } as Point).x)
        @Suppress("UNCHECKED_CAST")
        val points = valueOf<ArrayList<Point>> { prefs.getObjectList("pl", Point::class.java, it) } as List<Point>
        assertEquals(listOf(1, 2), points.map { it.x })
    }

    @Test
    fun missingKeysAndMalformedValues() {
        // For missing keys, scalar reads return the given default, list reads return an empty
        // list, and getObject, which has no default, fails with NotFoundException.
        assertEquals(9, valueOf<Int> { prefs.getInt("none", 9, it) })
        assertEquals("d", valueOf<String> { prefs.getString("none", "d", it) })
        assertEquals(emptyList<String>(), valueOf<ArrayList<String>> { prefs.getStringList("none", it) })
        assertEquals(emptyList<Point>(), valueOf<ArrayList<Point>> { prefs.getObjectList("none", Point::class.java, it) })
        assertTrue(valueOf<Point> { prefs.getObject("none", Point::class.java, it) } is NotFoundException)

        prefs.putString("text", "plain", null)
        while (!gateway.preferences.containsKey("text")) Thread.sleep(10)
        // The stored text "plain" is not JSON, so reading it as a list, int, object list or object
        // fails with InvalidJsonFormatException.
        assertTrue(valueOf<ArrayList<String>> { prefs.getStringList("text", it) } is InvalidJsonFormatException)
        assertTrue(valueOf<Int> { prefs.getInt("text", 0, it) } is InvalidJsonFormatException)
        assertTrue(valueOf<ArrayList<Point>> { prefs.getObjectList("text", Point::class.java, it) } is InvalidJsonFormatException)
        assertTrue(valueOf<Point> { prefs.getObject("text", Point::class.java, it) } is InvalidJsonFormatException)
    }

    @Test
    fun aValueIsPostedUnderItsKeyToTheRootWhenTheKeyUrlIsNotFound() {
        val keyNotFound = MockWebServer()
        keyNotFound.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path.startsWith("/kernel/userpref/")) MockResponse().setResponseCode(404) else gateway.dispatch(request)
        }
        keyNotFound.start()
        // The trailing slash is dropped to match the form of the other gateway URLs, which have no
        // trailing slash.
        settings.gatewayURL = keyNotFound.url("/").toString().removeSuffix("/")
        assertNull(outcomeOf { prefs.putInt("visits", 3, it) })
        keyNotFound.shutdown()
        assertEquals("3", gateway.preferences["visits"])
    }

    @Test
    fun removeAndClearDelete() {
        prefs.putInt("a", 1, null)
        prefs.putInt("b", 2, null)
        while (gateway.preferences.size < 2) Thread.sleep(10)
        assertNull(outcomeOf { prefs.remove("a", it) })
        assertFalse(gateway.preferences.containsKey("a"))
        // Removing a key that is already gone still reports success.
        assertNull(outcomeOf { prefs.remove("a", it) })
        assertNull(outcomeOf { prefs.clear(it) })
        assertTrue(gateway.preferences.isEmpty())
    }

    @Test
    fun failuresReachTheFailureCallbackAndCancelSilencesIt() {
        // With the gateway stopped, gets and puts fail through the failure callback with a
        // CyrizoException.
        gateway.stop()
        assertTrue(valueOf<Int> { prefs.getInt("a", 0, it) } is CyrizoException)
        assertTrue(outcomeOf { prefs.putInt("a", 1, it) } is CyrizoException)
        assertTrue(outcomeOf { prefs.putIntList("a", arrayListOf(1), it) } is CyrizoException)

        var called = false
        prefs.getInt("a", 0, object : ObjectResultCallback<Int> {
            override fun onSuccess(value: Int) { called = true }
            override fun onFailure(exception: Exception) { called = true }
        }).cancel()
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertFalse(called)
    }
}
