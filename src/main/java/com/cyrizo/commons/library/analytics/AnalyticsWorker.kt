package com.cyrizo.commons.library.analytics

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.logging.Logger

/**
 * The periodic work that Analytics schedules: it uploads the recorded events, and asks to be
 * retried when the upload failed.
 */
class AnalyticsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        var flushed = false
        try {
            Analytics(applicationContext).flush({ success, _ -> flushed = success }, false)
        } catch (e: Exception) {
            Logger.exception("AnalyticsWorker.doWork", e)
        }
        return if (flushed) Result.success() else Result.retry()
    }
}
