package com.cyrizo

import android.content.Context
import android.os.Looper
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.gateway.Gateway
import com.cyrizo.internal.db.CommonsDatabase
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The shared setup: a new library state for each test, pointed at a started gateway stand-in
 * with the JWT it accepts, and waits for callbacks posted to the main looper.
 */
abstract class LibraryTest {
    lateinit var context: Context
    lateinit var gateway: Gateway
    lateinit var settings: SharedElements

    @Before
    fun startLibrary() {
        context = RuntimeEnvironment.getApplication()
        SharedElementsFactory.savedInstance = null
        CommonsDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        gateway = Gateway()
        settings = SharedElementsFactory.get(context)
        settings.gatewayURL = gateway.start()
        settings.setJWTToken(gateway.jwt!!)
    }

    @After
    fun stopGateway() = gateway.stop()

    /** Idles the main looper until start's callback has run. */
    @Suppress("UNCHECKED_CAST")
    fun <T> awaitMain(start: ((T) -> Unit) -> Unit): T {
        val box = arrayOfNulls<Any>(1)
        var done = false
        start { box[0] = it; done = true }
        val end = System.currentTimeMillis() + 15_000
        while (!done) {
            check(System.currentTimeMillis() < end) { "no callback" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return box[0] as T
    }

    /** The value an ObjectResultCallback got, or the exception of its failure. */
    fun <T> valueOf(call: (ObjectResultCallback<T>) -> Unit): Any? = awaitMain { done ->
        call(object : ObjectResultCallback<T> {
            override fun onSuccess(value: T) = done(value)
            override fun onFailure(exception: Exception) = done(exception)
        })
    }

    /** null when a BasicResultCallback heard success, else the exception of its failure. */
    fun outcomeOf(call: (BasicResultCallback) -> Unit): Exception? = awaitMain { done ->
        call(object : BasicResultCallback {
            override fun onSuccess() = done(null)
            override fun onFailure(exception: Exception) = done(exception)
        })
    }
}
