/*
 * Describes the current handset and pushes its make, model, OS version and name to the devices
 * endpoint, either as read from Build or replaced by a placeholder. Each request method builds its
 * payload on the calling thread, then launches a new coroutine on Dispatchers.Default and returns
 * the Job. The caller gets control back before the request runs, and can join or cancel it.
 * Association calls resolve SharedElements from the context unless an internal overload is handed
 * one directly.
 */
package com.cyrizo.commons.library.models

import android.content.Context
import android.os.Build
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.SharedElementsFactory
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Defaults are read from Build when the object is constructed. name is derived after make and
 * model, so a make of Acme and a model of X1 give Acme-X1 unless a name is passed.
 */
data class Device(
    val make: String = Build.MANUFACTURER,
    val model: String = Build.MODEL,
    val osVersion: String = Build.VERSION.SDK_INT.toString(),
    val name: String = "$make-$model"
) {

    /**
     * Sends UNDISCLOSED for all four fields, whatever this instance holds.
     */
    fun anonymize(
        context: Context,
        callback: BasicResultCallback? = null
    ): Job =
        update(
            context,
            UNDISCLOSED,
            UNDISCLOSED,
            UNDISCLOSED,
            UNDISCLOSED,
            callback
        )

    fun update(
        context: Context,
        callback: BasicResultCallback? = null
    ): Job? =
        update(context, make, model, osVersion, name, callback)

    /**
     * The parameters shadow the properties, so the payload carries the arguments rather than this
     * instance's values.
     */
    private fun update(
        context: Context,
        make: String,
        model: String,
        osVersion: String,
        name: String?,
        callback: BasicResultCallback?
    ): Job {
        val requestBody = JSONObject().apply {
            put("make", make)
            put("model", model)
            put("osVersion", osVersion)
            // A null name leaves the key out of the payload instead of writing a null.
            name?.let { put("name", it) }
        }

        return CoroutineScope(Dispatchers.Default).launch {
            NetworkUtilities.reactor
                .getService(context)
                .sendUpdateRequest(API_DEVICES, requestBody, callback)
        }
    }

    fun addAssociation(
        context: Context,
        associationId: String,
        callback: BasicResultCallback? = null
    ) = addAssociation(context, associationId, callback, SharedElementsFactory.get(context))

    fun deleteAssociation(
        context: Context,
        associationId: String,
        callback: BasicResultCallback? = null
    ) = deleteAssociation(context, associationId, callback, SharedElementsFactory.get(context))

    internal fun addAssociation(
        context: Context,
        associationId: String,
        callback: BasicResultCallback? = null,
        sharedElements : SharedElements
    ) = CoroutineScope(Dispatchers.Default).launch {
        // The argument order differs from sendDeleteAssociation below: associationId comes before
        // context here.
        sendAddAssociation(sharedElements, callback, associationId, context)
    }

    internal fun deleteAssociation(
        context: Context,
        associationId: String,
        callback: BasicResultCallback? = null,
        sharedElements : SharedElements = SharedElementsFactory.get(context)
    ) = CoroutineScope(Dispatchers.Default).launch {
        sendDeleteAssociation(sharedElements, callback, context, associationId)
    }

    companion object {
        const val API_DEVICES = "/sso/devices"
        const val UNDISCLOSED = "undisclosed"
        const val ENDPOINT_ASSOCIATED = "/associations"
    }
}
