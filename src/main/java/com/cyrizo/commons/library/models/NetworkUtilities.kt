/*
 * Sends Device's update and association requests through FlyAway on the calling thread and maps
 * each outcome onto an optional BasicResultCallback through report. The association paths are
 * built from the device id that SharedElements holds. Unlike RequestResult, nothing is posted to a
 * handler: the callback runs on the thread that made the request.
 */
package com.cyrizo.commons.library.models

import android.content.Context
import com.cyrizo.commons.library.SharedElements
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import org.json.JSONObject

/**
 * Sends the device requests of [Device] to the gateway and tells the callback how they ended.
 */
internal class NetworkUtilities private constructor(private val context: Context) {

    /**
     * The whole JSON object is sent as the PUT body.
     */
    fun sendUpdateRequest(endpoint: String, json: JSONObject, callback: BasicResultCallback?) =
        report(callback) { FlyAway.put(context, endpoint, json.toString(), null, "Device.update", null) }

    /**
     * The constructor is private, so getService is the only way to obtain an instance.
     */
    @Suppress("ClassName")
    object reactor {
        fun getService(context: Context) = NetworkUtilities(context)
    }
}

/**
 * For device id "device-7" this is API_DEVICES + "/device-7" + ENDPOINT_ASSOCIATED; a delete then
 * appends "/car-1".
 */
private fun associationsEndpoint(sharedElements: SharedElements) =
    Device.API_DEVICES + "/" + sharedElements.deviceID + Device.ENDPOINT_ASSOCIATED

internal fun sendAddAssociation(
    sharedElements: SharedElements,
    callback: BasicResultCallback?,
    associationId: String,
    context: Context
) = report(callback) {
    FlyAway.post(context, associationsEndpoint(sharedElements),
        JSONObject().put("associationId", associationId).toString(), null, "Device.addAssociation", null)
}

internal fun sendDeleteAssociation(
    sharedElements: SharedElements,
    callback: BasicResultCallback?,
    context: Context,
    associationId: String
) = report(callback) {
    FlyAway.delete(context, associationsEndpoint(sharedElements) + "/" + associationId,
        "Device.deleteAssociation", null)
}

/**
 * Any status other than COMPLETED, including NOT_FOUND, is reported with the Result's exception. A
 * thrown CyrizoException, such as the NotConnectedException from FlyAway.send, is reported as a
 * failure too. Any other exception propagates to the caller, and a null callback drops the
 * outcome.
 */
private fun report(callback: BasicResultCallback?, request: () -> Result<*>) {
    try {
        val result = request()
        if (result.status == RequestStatus.COMPLETED) callback?.onSuccess() else callback?.onFailure(result.exception)
    } catch (e: CyrizoException) {
        callback?.onFailure(e)
    }
}
