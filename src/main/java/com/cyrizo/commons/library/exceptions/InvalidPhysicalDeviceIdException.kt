package com.cyrizo.commons.library.exceptions

/**
 * Specifies details on why the framework was otherwise unable to obtain the Physical Device ID.
 *
 * @param reason A String detailing what caused the obtaining of the physical id to have been
 * unsuccessful.
 */
class InvalidPhysicalDeviceIdException(reason: String): CyrizoException(
    "The Physical Device ID could not be obtained from the " +
        "AdvertisingIdClient.Info: $reason")
