/*
 * Tests the analytics queue: events recorded through a subclass are stored as rows in the
 * database's ctx-data table, sent to the gateway by flush or by WorkManager workers, and deleted
 * once sent. WorkManager runs on a synchronous executor, so a worker runs inside
 * setAllConstraintsMet. Because rows are written off the calling thread, helpers poll the row
 * count instead of assuming that a track call has finished.
 */
package com.cyrizo.commons.library.analytics

import android.content.Context
import androidx.work.Configuration
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cyrizo.LibraryTest
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.NotConnectedException
import com.cyrizo.internal.db.CommonsDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : LibraryTest() {
    private lateinit var analytics: ShopAnalytics
    /**
     * Re-queries the table on every access, so polling loops see new rows.
     */
    private val rows get() = CommonsDatabase.getDatabase(context).ctxDataDAO().getAll()

    class ShopAnalytics(context: Context) : Analytics(context) {
        // The first Event argument becomes the data type suffix and the next two form the value
        // key; for example, "shop", "viewed" and "p-1" are stored as dataTypeID "ctx.cyrizo.shop"
        // with key "query.viewed.p-1".
        fun viewed(productId: String, timestamp: Long) = track(Event("shop", "viewed", productId, timestamp))
    }

    @Before
    fun createAnalytics() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        analytics = ShopAnalytics(context)
    }

    private fun track(vararg ids: String) {
        // The target count is taken before tracking, so rows left from earlier calls don't end the
        // wait early.
        val expected = rows.size + ids.size
        ids.forEach { analytics.viewed(it, 1_500L) }
        while (rows.size < expected) Thread.sleep(5)
    }

    private fun works(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    @Test
    fun trackedEventsAreFlushedToTheGateway() {
        track("p-1", "p-2")
        var outcome: Pair<Boolean, Exception?>? = null
        // With false as the second argument, the callback is expected to have run before flush
        // returns, since outcome is checked right after.
        analytics.flush({ success, e -> outcome = success to e }, false)
        assertEquals(true to null, outcome)
        // Each sent item's value has a single key, and stripping "query.viewed." recovers the
        // product id.
        assertEquals(setOf("p-1", "p-2"), gateway.ctxData.map { it.getJSONObject("value").keys().next().removePrefix("query.viewed.") }.toSet())
        assertTrue(rows.isEmpty())
    }

    @Test
    fun eventsAreStoredOnceAsCtxData() {
        track("p-1")
        // The same product is tracked again with a later timestamp.
        analytics.viewed("p-1", 1_900L)
        // Nothing signals that the duplicate was dropped, so a fixed wait gives a second row time
        // to show up if one were written.
        Thread.sleep(300)
        assertEquals(1, rows.size)
        val value = JSONObject(rows[0].value)
        assertEquals("ctx.cyrizo.shop", value.getString("dataTypeID"))
        assertEquals(true, value.getJSONObject("value").getBoolean("query.viewed.p-1"))
        // The JSON timestamp is expected to be 1, while the row keeps the tracked 1_500.
        assertEquals(1L, value.getLong("timestamp"))
        assertEquals(1_500L, rows[0].timestamp)
    }

    @Test
    fun flushOutcomes() {
        val latch = CountDownLatch(1)
        var sent: Boolean? = null
        // With the default second argument, the callback arrives later on another thread, hence
        // the latch; an empty queue still reports success and sends nothing.
        analytics.flush({ success, _ -> sent = success; latch.countDown() })
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertEquals(true, sent)
        assertTrue(gateway.ctxData.isEmpty())

        track("p-1")
        val url = settings.gatewayURL
        // An unresolvable host is reported to the callback as NotConnectedException and thrown
        // directly by a flush with false and no callback.
        settings.gatewayURL = "http://gateway.invalid"
        val unreachable = CountDownLatch(1)
        var failure: Exception? = null
        analytics.flush({ success, e -> sent = success; failure = e; unreachable.countDown() })
        assertTrue(unreachable.await(10, TimeUnit.SECONDS))
        assertEquals(false, sent)
        assertTrue(failure is NotConnectedException)
        try {
            analytics.flush(null, false)
            throw AssertionError("no NotConnectedException")
        } catch (expected: NotConnectedException) {
        }

        settings.gatewayURL = url
        // With the gateway stopped, failure is reported as a CyrizoException and the row stays
        // queued for a later send.
        gateway.stop()
        analytics.flush({ success, e -> sent = success; failure = e }, false)
        assertEquals(false, sent)
        assertTrue(failure is CyrizoException)
        assertEquals(1, rows.size)
    }

    @Test
    fun workersAreScheduledRunAndCancelled() {
        analytics.scheduleWorkers()
        val metered = works(Analytics.TAG_METERED_WORK).single()
        val unmetered = works(Analytics.TAG_UNMETERED_WORK).single()
        assertEquals(NetworkType.METERED, metered.constraints.requiredNetworkType)
        assertEquals(NetworkType.UNMETERED, unmetered.constraints.requiredNetworkType)
        // Scheduling again keeps the same metered work id, so existing unique work is not
        // replaced.
        analytics.scheduleWorkers()
        assertEquals(metered.id, works(Analytics.TAG_METERED_WORK).single().id)

        track("p-1")
        // The test driver runs the metered worker synchronously, which sends the row and empties
        // the table.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(metered.id)
        assertEquals(1, gateway.ctxData.size)
        assertTrue(rows.isEmpty())

        analytics.cancelWorkers()
        assertEquals(WorkInfo.State.CANCELLED, works(Analytics.TAG_METERED_WORK).single().state)
        assertEquals(WorkInfo.State.CANCELLED, works(Analytics.TAG_UNMETERED_WORK).single().state)
    }

    @Test
    fun destroyCancelsAndClears() {
        analytics.scheduleWorkers()
        track("p-1")
        analytics.destroy()
        // Rows are cleared asynchronously after destroy, so the test polls until they are gone.
        while (rows.isNotEmpty()) Thread.sleep(5)
        assertFalse(works(Analytics.TAG_UNMETERED_WORK).single().state == WorkInfo.State.ENQUEUED)
    }
}
