/*
 * Returns the advertising id in the given AdvertisingIdClient.Info as the device id, throwing
 * InvalidPhysicalDeviceIdException when it is null or empty instead of returning a blank id.
 */
package com.cyrizo.commons.library

import com.cyrizo.commons.library.exceptions.InvalidPhysicalDeviceIdException
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * Identifies the physical device by its advertising id.
 */
class DefaultUniqueDeviceIdGenerator(private val advertisingIdClientInfo: AdvertisingIdClient.Info) {

    @Throws(InvalidPhysicalDeviceIdException::class)
    fun generateUniqueDeviceId(): String {
        val id = advertisingIdClientInfo.id
        if (id.isNullOrEmpty())
            throw InvalidPhysicalDeviceIdException("the advertising id is missing")
        return id
    }
}
