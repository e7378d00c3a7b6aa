/*
 * Tests Device calls that send the device's details and its associations to the gateway. Each call
 * returns a Job and reports through a BasicResultCallback. The send helper joins the Job and then
 * reads what the callback recorded.
 */
package com.cyrizo.commons.library.models

import com.cyrizo.LibraryTest
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.exceptions.NotFoundException
import com.cyrizo.internal.db.CommonsDatabase
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceTest : LibraryTest() {
    private val device = Device(make = "Acme", model = "Phone")

    /** Runs the request and returns null for success, else the failure's exception. */
    private fun send(request: (BasicResultCallback) -> Job?): Exception? {
        // Starts as a failure, so a Job that ends without calling back shows up as an error
        // instead of a success.
        var outcome: Exception? = IllegalStateException("no callback")
        runBlocking {
            request(object : BasicResultCallback {
                override fun onSuccess() { outcome = null }
                override fun onFailure(exception: Exception) { outcome = exception }
            })!!.join()
        }
        return outcome
    }

    @Test
    fun updateAndAnonymizeSendTheDevice() {
        assertNull(send { device.update(context, it) })
        // The name is built from make and model joined by "-".
        assertEquals("{\"make\":\"Acme\",\"model\":\"Phone\",\"osVersion\":\"35\",\"name\":\"Acme-Phone\"}", gateway.device.toString())
        assertNull(send { device.anonymize(context, it) })
        val sent = gateway.device!!
        // Anonymizing replaces all four fields with the single value "undisclosed".
        assertEquals(listOf("undisclosed"), listOf("make", "model", "osVersion", "name").map { sent.getString(it) }.distinct())
    }

    @Test
    fun associationsAreAddedAndDeleted() {
        // The associations are kept under the active user's device id from this row.
        CommonsDatabase.getDatabase(context).userDao().insert(User("u-1", "device-1"))
        assertNull(send { device.addAssociation(context, "car-1", it) })
        assertEquals(setOf("car-1"), gateway.associations["device-1"])
        assertNull(send { device.deleteAssociation(context, "car-1", it) })
        assertEquals(setOf<String>(), gateway.associations["device-1"])
        // Deleting an association that is already gone gives NotFoundException.
        assertTrue(send { device.deleteAssociation(context, "car-1", it) } is NotFoundException)
    }
}
