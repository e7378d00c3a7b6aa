/*
 * Tests the X-User-Agent JSON built from advertising id info: the device fields are always
 * present, while physicalDeviceId appears only with a non-empty advertising id.
 */
package com.cyrizo.commons.library.utils

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestUtilitiesTest {

    @Test
    fun userAgentDescribesTheDevice() {
        val header = RequestUtilities().generateXUserAgentHeader(AdvertisingIdClient.Info("ad-1", false))
        assertEquals("Android", header.getString("deviceType"))
        assertEquals("2.1.2-beta2", header.getString("sdkVersion"))
        assertEquals("35", header.getString("osVersion"))
        // The name field is expected to equal make and model joined by "-".
        assertEquals(header.getString("make") + "-" + header.getString("model"), header.getString("name"))
        assertEquals("ad-1", header.getString("physicalDeviceId"))
    }

    @Test
    fun physicalDeviceIdIsLeftOutWithoutAnAdvertisingId() {
        // An empty id, a null id and the call with no info all leave physicalDeviceId out.
        assertFalse(RequestUtilities().generateXUserAgentHeader(AdvertisingIdClient.Info("", false)).has("physicalDeviceId"))
        assertFalse(RequestUtilities().generateXUserAgentHeader(AdvertisingIdClient.Info(null, false)).has("physicalDeviceId"))
        assertFalse(RequestUtilities().generateXUserAgentHeader().has("physicalDeviceId"))
    }
}
