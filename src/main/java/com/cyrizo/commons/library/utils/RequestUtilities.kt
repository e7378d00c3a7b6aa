/*
 * Assembles a JSON object describing the device, the OS, the SDK version and, when advertising
 * info is supplied, a generated physical device id. Each key is added in its own try block. A
 * JSONException on one attribute is logged as a warning under the _Network tag, and the remaining
 * keys are still attempted. The object is returned however many keys it holds.
 */
package com.cyrizo.commons.library.utils

import android.os.Build
import com.cyrizo.commons.library.BuildConfig
import com.cyrizo.commons.library.DefaultUniqueDeviceIdGenerator
import com.cyrizo.commons.library.exceptions.InvalidPhysicalDeviceIdException
import com.cyrizo.commons.library.logging.Logger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.json.JSONException
import org.json.JSONObject

class RequestUtilities {

    /**
     * With a null advertisingIdClientInfo, which is the default, the result has only the six fixed
     * keys and no physicalDeviceId.
     */
    fun generateXUserAgentHeader(advertisingIdClientInfo: AdvertisingIdClient.Info? = null): JSONObject {
        val requestHeader = JSONObject()
        try {
            requestHeader.put("make", Build.MANUFACTURER)
        } catch (exception: JSONException) {
            Logger.appendTag("_Network").w("The make attribute could not be added to the request")
        }
        try {
            requestHeader.put("model", Build.MODEL)
        } catch (exception: JSONException) {
            Logger.appendTag("_Network").w("The model attribute could not be added to the request")
        }
        try {
            requestHeader.put("osVersion", Build.VERSION.SDK_INT.toString())
        } catch (exception: JSONException) {
            Logger.appendTag("_Network").w("The osVersion attribute could not be added to the request")
        }
        try {
            requestHeader.put("deviceType", "Android")
        } catch (exception: JSONException) {
            Logger.appendTag("_Network").w("The deviceType attribute could not be added to the request")
        }
        try {
            requestHeader.put("sdkVersion", BuildConfig.CyrizoVersion)
        } catch (exception: JSONException) {
            Logger.appendTag("_Network").w("The sdkVersion attribute could not be added to the request")
        }
        try {
            // Built as MANUFACTURER-MODEL, matching Device's default name, so Acme and X1 give
            // Acme-X1.
            requestHeader.put("name", Build.MANUFACTURER + "-" + Build.MODEL)
        } catch (exception: JSONException) {
            Logger.appendTag("_Network").w("The name attribute could not be added to the request")
        }
        try {
            // The generator's InvalidPhysicalDeviceIdException and NullPointerException are caught
            // below along with JSONException, each logged with its own message. Any other
            // exception thrown here propagates out of the method.
            advertisingIdClientInfo?.let {
                val idGenerator = DefaultUniqueDeviceIdGenerator(it)
                val physicalDeviceId = idGenerator.generateUniqueDeviceId()
                // An empty generated id is dropped without a warning, so the header holds no
                // physicalDeviceId key.
                if (physicalDeviceId.isNotEmpty()) {
                    requestHeader.put("physicalDeviceId", physicalDeviceId)
                }
            }
        } catch (jsonException: JSONException) {
            Logger.appendTag("_Network").w("The physicalDeviceId attribute could not be added to the request due to a json exception")
        } catch (invalidId: InvalidPhysicalDeviceIdException) {
            Logger.appendTag("_Network").w("The physicalDeviceId attribute could not be added to the request due to an invalid physical device Id")
        } catch (nullPointer: NullPointerException) {
            Logger.appendTag("_Network").w("The physicalDeviceId attribute could not be added to the request due to an invalid DefaultUniqueDeviceIdGenerator")
        }
        return requestHeader
    }
}
