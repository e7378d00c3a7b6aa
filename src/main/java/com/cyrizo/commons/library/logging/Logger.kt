package com.cyrizo.commons.library.logging

import android.util.Log

/**
 * Writes the framework's messages to android.util.Log, under the tag "Cyrizo" unless another is
 * chosen.
 */
object Logger {
    private const val TAG = "Cyrizo"

    /** Logs under "Cyrizo" followed by the given tag, e.g. "Cyrizo_Network". */
    @JvmStatic
    fun appendTag(tag: String) = TaggedLogger(TAG + tag)

    /** Logs under the given tag alone. */
    @JvmStatic
    fun setTag(tag: String) = TaggedLogger(tag)

    @JvmStatic
    fun i(message: String) = TaggedLogger(TAG).i(message)

    @JvmStatic
    fun e(message: String) = TaggedLogger(TAG).e(message)

    /** Logs an exception caught in the method named by where. */
    @JvmStatic
    fun exception(where: String, e: Throwable) = TaggedLogger(TAG).e("Exception in $where: ${e.message}", e)

    class TaggedLogger internal constructor(private val tag: String) {
        fun d(message: String) = Log.d(tag, message)
        fun i(message: String) = Log.i(tag, message)
        fun w(message: String, throwable: Throwable? = null) = Log.w(tag, message, throwable)
        fun e(message: String, throwable: Throwable? = null) = Log.e(tag, message, throwable)
    }
}
