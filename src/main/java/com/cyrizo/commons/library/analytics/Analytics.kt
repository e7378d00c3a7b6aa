/*
 * Records analytics events in the embedded commons database and uploads them in batches. track
 * turns each Event into a JSON CtxData row on a background thread and stores it unless an
 * identical value is already stored. flush reads every stored row, posts them together as one JSON
 * array, and deletes those rows only when the request completes. scheduleWorkers enqueues two
 * unique periodic AnalyticsWorker jobs, one requiring a metered network and one an unmetered
 * network; cancelWorkers and destroy remove them by the same unique names.
 */
package com.cyrizo.commons.library.analytics

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.CtxData
import com.cyrizo.internal.db.CommonsDatabase
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Open so that subclasses can record events through the protected track method.
 */
open class Analytics(private val context: Context) {
    companion object {
        /**
         * Used both as the unique work names and as the tags, so the cancel calls find exactly the
         * jobs the schedule calls created.
         */
        const val TAG_METERED_WORK = "com.cyrizo.commons.library.analytics.meteredWork"
        const val TAG_UNMETERED_WORK = "com.cyrizo.commons.library.analytics.unmeteredWork"
    }

    private val TAG_LOGGING = "Analytics"
    /**
     * Both intervals are in minutes, because the builders below pass TimeUnit.MINUTES.
     */
    private val UPLOAD_INTERVAL_METERED = 60L
    private val UPLOAD_INTERVAL_UNMETERED = 20L
    private val ctxDataDAO = CommonsDatabase.getDatabase(context).ctxDataDAO()
    private val CTX_DATA_ENDPOINT = "/context/ctxdata"

    fun cancelWorkers() {
        cancelUnmeteredWork()
        cancelMeteredWork()
        Logger.appendTag(TAG_LOGGING).i("Analytics workers are cancelled")
    }

    fun scheduleWorkers() {
        scheduleMeteredWorker()
        scheduleUnmeteredWorker()
        Logger.appendTag(TAG_LOGGING).i("Analytics workers are scheduled")
    }

    /**
     * Returns at once: each call starts a new thread for the conversion, the check and the insert.
     */
    protected fun track(event: Event) {
        thread {
            Logger.appendTag(TAG_LOGGING)
                .i("Received event: ${event.analyticsScope} - ${event.action} - ${event.dataId}")
            val data = toCtxData(event)

            // The stored value includes the timestamp in seconds, so only the same scope, action
            // and dataId within the same second counts as a duplicate. The check and the insert
            // share the lock, so two identical events can't both pass the check.
            synchronized(this) {
                if (checkIfUnique(data)) {
                    ctxDataDAO.insert(data)
                    Logger.appendTag(TAG_LOGGING)
                        .i("Recorded event: ${data.id} - ${data.value}")
                }
            }
        }
    }

    /**
     * Scans every stored row, so the cost grows with the number of events not yet flushed. Nesting
     * this lock inside track's synchronized(this) works because JVM monitors are reentrant.
     */
    private fun checkIfUnique(ctxData: CtxData): Boolean {
        // Returns false if an entry with the same value is already stored
        synchronized(this) {
            val dataFromCursor = ctxDataDAO.getAll()
            for (data in dataFromCursor) {
                if (data.value == ctxData.value) {
                    return false
                }
            }

            return true
        }
    }

    /**
     * Clears the tracking database
     */
    fun destroy() {
        // Cancels the workers first, then deletes the rows on a separate thread, so the method
        // returns before the table is empty.
        cancelWorkers()
        thread {
            ctxDataDAO.deleteAll()
            Logger.appendTag(TAG_LOGGING).i("Ctxdata database in Commons cleared")
        }
    }

    /**
     * Example: scope "app", action "open", dataId "7" and timestamp 5500 give dataTypeID
     * "ctx.cyrizo.app", value {"query.open.7": true} and timestamp 5, because the integer division
     * drops the milliseconds.
     */
    private fun toCtxData(event: Event): CtxData {
        val obj = JSONObject()
        obj.put("dataTypeID", "ctx.cyrizo.${event.analyticsScope}")

        val values = JSONObject()
        values.put("query.${event.action}.${event.dataId}", true)

        obj.put("value", values)
        obj.put("timestamp", (event.timestamp / 1000))

        return CtxData(timestamp = event.timestamp, value = obj.toString())
    }

    /**
     * Flushes the tracking data available in the embedded database
     */
    @Throws(CyrizoException::class)
    fun flush(callback: ((Boolean, Exception?) -> Unit)? = null,
              async: Boolean = true) {
        Logger.appendTag(TAG_LOGGING).i("Flushing analytics data")
        // In async mode, exceptions from the upload go to the callback and the log. In sync mode
        // they propagate to the caller. The one-argument flush(callback) resolves to the private
        // overload, because that overload needs no default parameters, so the call does not
        // recurse.
        if (async) {
            Thread(object : Runnable {
                override fun run() {
                    try {
                        flush(callback)
                    } catch (e: Exception) {
                        callback?.invoke(false, e)
                        Logger.appendTag(TAG_LOGGING).e("Flushing analytics data failed", e)
                    }
                }
            }).start()
        } else {
            flush(callback)
        }
    }

    @Throws(CyrizoException::class)
    private fun flush(callback: ((Boolean, Exception?) -> Unit)?) {
        // This snapshot is what gets deleted later, so rows inserted during the upload stay in
        // place for the next flush.
        val ctxData = ctxDataDAO.getAll()
        if (ctxData.isNotEmpty()) {
            Logger.appendTag(TAG_LOGGING).i("Flushing analytics data - Non-Empty list")
            // Each stored value is parsed again and the results are joined into a JSON array; two
            // stored rows give "[{...},{...}]".
            val postBody = ctxData.joinToString(separator = ",",
                prefix = "[",
                postfix = "]",
                transform = { JSONObject(it.value).toString() })
            val response = FlyAway.post(context, CTX_DATA_ENDPOINT, postBody,
                null, "AnalyticsWorker.doWork", null)
            // On any other status the rows are kept and are sent again by a later flush.
            if (response.status == RequestStatus.COMPLETED) {
                ctxDataDAO.deleteMany(ctxData)
                callback?.invoke(true, null)
                Logger.appendTag(TAG_LOGGING).i("Flushing analytics data success")
            } else {
                callback?.invoke(false, response.exception)
                Logger.appendTag(TAG_LOGGING).e("Flushing analytics data failed", response.exception)
            }
        } else {
            // An empty table counts as a successful flush, and no request is made.
            callback?.invoke(true, null)
            Logger.appendTag(TAG_LOGGING).i("Flushing analytics data - Empty list, nothing sent")
        }
    }

    private fun cancelUnmeteredWork() {
        WorkManager.getInstance().cancelUniqueWork(TAG_UNMETERED_WORK)
    }

    private fun cancelMeteredWork() {
        WorkManager.getInstance().cancelUniqueWork(TAG_METERED_WORK)
    }

    private fun scheduleMeteredWorker() {
        val meteredConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.METERED)
            .build()

        val periodicWorkRequest = PeriodicWorkRequest.Builder(AnalyticsWorker::class.java, UPLOAD_INTERVAL_METERED, TimeUnit.MINUTES)
            .setConstraints(meteredConstraints)
            .addTag(TAG_METERED_WORK)
            .build()

        // With KEEP, an already enqueued job of the same name stays as it is, so calling
        // scheduleWorkers again does not restart its period.
        WorkManager.getInstance().enqueueUniquePeriodicWork(TAG_METERED_WORK,
            ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest)
    }

    private fun scheduleUnmeteredWorker() {
        val unmeteredConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.UNMETERED)
            .build()

        val periodicWorkRequest = PeriodicWorkRequest.Builder(AnalyticsWorker::class.java, UPLOAD_INTERVAL_UNMETERED, TimeUnit.MINUTES)
            .setConstraints(unmeteredConstraints)
            .addTag(TAG_UNMETERED_WORK)
            .build()

        WorkManager.getInstance().enqueueUniquePeriodicWork(TAG_UNMETERED_WORK,
            ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest)
    }

    /**
     * timestamp is in milliseconds; toCtxData divides it by 1000 for the JSON field and stores the
     * raw value in the row.
     */
    data class Event(val analyticsScope: String, val action: String, val dataId: String,
        val timestamp: Long)
}
