/*
 * Tests the settings store that SharedElementsFactory builds: values kept encrypted and read back
 * by a fresh instance, migration from older preference files, the per-instance cache, and the
 * fallback stores used when encryption cannot start. Each test starts from the new state that
 * LibraryTest sets up. It writes through the settings object, then reads either through a reopened
 * instance or straight from the SharedPreferences files. Writes and migrations run as children of
 * settings.job, so drain has to finish before files are read or the instance is dropped, and
 * reopen does both.
 */
package com.cyrizo.commons.library

import android.content.Context
import com.cyrizo.LibraryTest
import com.cyrizo.commons.library.SharedElements.Companion.ARG_PROJECT_ID
import com.cyrizo.commons.library.SharedElements.Companion.PREF_IDP_CONNECTED
import com.cyrizo.commons.library.SharedElements.Companion.PREF_JWT_TOKEN
import com.cyrizo.commons.library.SharedElements.Companion.PREF_LANGUAGE_CODES
import com.cyrizo.commons.library.SharedElements.Companion.PREF_PROJECT_ID
import com.cyrizo.commons.library.models.User
import com.cyrizo.internal.db.CommonsDatabase
import devliving.online.securedpreferencestore.DefaultRecoveryHandler
import devliving.online.securedpreferencestore.EncryptionManager
import devliving.online.securedpreferencestore.SecuredPreferenceStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedElementsTest : LibraryTest() {

    /**
     * Opens a named private preferences file so assertions can see what the store actually wrote,
     * without going through the library.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /** Waits for the background writes and migrations, including those they start. */
    private fun drain() = runBlocking {
        // The loop is needed because a finished child can start further children, such as a
        // migration that schedules writes, and one joinAll would return while those still run; it
        // ends only when a snapshot of the children is empty.
        while (true) {
            // The children are copied with toList so that joinAll works on a fixed list while new
            // children may still be added.
            val running = settings.job.coroutineContext[Job]!!.children.toList()
            if (running.isEmpty()) break
            running.joinAll()
        }
    }

    /**
     * Drains first so everything is on disk, then clears the factory's cached instance so get
     * builds a new one from storage, and rebinds settings so later assertions use the new object.
     */
    private fun reopen(): SharedElements {
        drain()
        SharedElementsFactory.savedInstance = null
        return SharedElementsFactory.get(context).also { settings = it }
    }

    @Test
    fun sessionSettingsAreKeptEncryptedAndReadBack() {
        // Settings never receive a device id here, so the "device-1" expected at the end can only
        // come from this user row.
        CommonsDatabase.getDatabase(context).userDao().insert(User("user-1", "device-1"))
        settings.setProjectID("project-1")
        settings.connectedIDP = "oidc"
        settings.setLocalization(arrayListOf("en", "fr"))
        settings.setUniqueDevice("unique-1")
        settings.setUserId("user-1")

        val reopened = reopen()
        // With a working key, the factory is expected to build the encrypted variant.
        assertTrue(reopened is SecuredSharedElements)
        assertEquals(gateway.jwt, reopened.savedJWTToken)
        assertEquals("project-1", reopened.getProjectID())
        assertEquals("oidc", reopened.connectedIDP)
        assertEquals(arrayListOf("en", "fr"), reopened.getEnabledLanguagesAsArray())
        assertEquals("unique-1", reopened.uniqueDeviceId)
        // The URL was saved during setup from gateway.start(), which listens on loopback with a
        // port.
        assertTrue(reopened.gatewayURL.startsWith("http://127.0.0.1:"))
        assertEquals("user-1", reopened.userID)
        assertEquals("device-1", reopened.deviceID)
        // All raw values of the encrypted file are joined into one string, and neither the project
        // id nor the JWT may appear in it as plain text.
        val stored = prefs(SharedElements.CYRIZO_STORAGE_ENC_V2).all.values.joinToString()
        assertFalse(stored.contains("project-1") || stored.contains(gateway.jwt!!))
    }

    @Test
    fun migrationMovesV1AndV2Values() {
        // The v1 file gets two known keys plus an unknown "other" key.
        prefs("CYRIZO_PREF").edit().putString(PREF_PROJECT_ID, "project-v1")
            .putString(PREF_IDP_CONNECTED, "jwt").putString("other", "x").commit()
        val v2 = prefs("cyrizo_con_storage")
        // V2 values are encrypted by a manager keyed on the project id and stored under hashed
        // keys, which is the layout the migration reads.
        val manager = EncryptionManager(context, v2, "project-v1", null, DefaultRecoveryHandler())
        v2.edit().putString(EncryptionManager.getHashed(PREF_JWT_TOKEN), manager.encrypt("jwt-v2"))
            .putString(EncryptionManager.getHashed(PREF_LANGUAGE_CODES), manager.encrypt("de,it")).commit()

        // Five entries were written and 4 are expected to count; ARG_PROJECT_ID supplies the
        // project id needed to decrypt the v2 file.
        assertEquals(4, settings.migrateData(context, mapOf(ARG_PROJECT_ID to "project-v1")))
        drain()

        // The migrated token replaces the one that setup saved.
        assertEquals("jwt-v2", settings.savedJWTToken)
        assertEquals("project-v1", settings.getProjectID())
        assertEquals("jwt", settings.connectedIDP)
        assertEquals("de,it", settings.enabledLanguagesAsString)
        // The whole v1 file is emptied, including "other", while only the migrated hashed keys
        // leave the v2 file.
        assertTrue(prefs("CYRIZO_PREF").all.isEmpty())
        assertFalse(v2.contains(EncryptionManager.getHashed(PREF_JWT_TOKEN)))
        assertFalse(v2.contains(EncryptionManager.getHashed(PREF_LANGUAGE_CODES)))
        // The migrated token survives a reopen, so the migration persisted it rather than only
        // caching it.
        assertEquals("jwt-v2", reopen().savedJWTToken)
    }

    @Test
    fun migrationErrorPaths() {
        // Draining first keeps the writes from setup from counting as children in the check at
        // 212.
        drain()
        prefs("CYRIZO_PREF").edit().putString(PREF_PROJECT_ID, "project-v1").commit()
        try {
            // V1 data is present but ARG_PROJECT_ID is missing, so the call is expected to throw
            // before it starts any job and before it touches the v1 file.
            settings.migrateData(context, emptyMap())
            throw AssertionError("no IllegalArgumentException")
        } catch (expected: IllegalArgumentException) {
        }
        assertTrue(settings.job.coroutineContext[Job]!!.children.none())
        assertEquals("project-v1", prefs("CYRIZO_PREF").getString(PREF_PROJECT_ID, null))

        prefs("CYRIZO_PREF").edit().clear().commit()
        // With both old files empty, the count is 0 and no background work starts.
        assertEquals(0, settings.migrateData(context, mapOf(ARG_PROJECT_ID to "p")))
        assertTrue(settings.job.coroutineContext[Job]!!.children.none())

        val v2 = prefs("cyrizo_con_storage")
        val manager = EncryptionManager(context, v2, "p", null, DefaultRecoveryHandler())
        // This manager works over a different preferences file, and the language value encrypted
        // with it is expected to make the v2 migration count 0, leave the saved token unchanged
        // and keep the JWT entry in v2.
        val other = EncryptionManager(context, prefs("elsewhere"), "p", null, DefaultRecoveryHandler())
        v2.edit().putString(EncryptionManager.getHashed(PREF_JWT_TOKEN), manager.encrypt("jwt-v2"))
            .putString(EncryptionManager.getHashed(PREF_LANGUAGE_CODES), other.encrypt("x")).commit()
        assertEquals(0, settings.migrateData(context, mapOf(ARG_PROJECT_ID to "p")))
        drain()
        assertEquals(gateway.jwt, settings.savedJWTToken)
        assertTrue(v2.contains(EncryptionManager.getHashed(PREF_JWT_TOKEN)))
    }

    @Test
    fun valuesAreCachedUntilMigrateDataClearsTheCache() {
        settings.setProjectID("cached")
        drain()
        // Writes behind the settings object into the store it uses, so the cached value and the
        // stored value now differ.
        SecuredPreferenceStore.getSharedInstance().edit().putString(PREF_PROJECT_ID, "behind").commit()
        assertEquals("cached", settings.getProjectID())
        // Even with nothing to migrate, migrateData clears the cache, so the next read returns the
        // stored "behind".
        settings.migrateData(context, mapOf(ARG_PROJECT_ID to "p"))
        assertEquals("behind", settings.getProjectID())

        // An empty list must read back as an empty list, not as a list holding one blank entry.
        settings.setLocalization(arrayListOf())
        assertEquals(arrayListOf<String>(), settings.getEnabledLanguagesAsArray())
        settings.setLocalization(arrayListOf("pt"))
        assertEquals(arrayListOf("pt"), reopen().getEnabledLanguagesAsArray())
        // With no user row inserted, deviceID is expected to read as an empty string rather than
        // null.
        assertEquals("", settings.deviceID)
    }

    @Test
    fun fallbackStoresKeepAndLoseValues() {
        val plain = prefs(SharedElements.CYRIZO_STORAGE_UNENCRYPTED_V2)
        // A value that is not Base64 is placed under sps_aes_key in the encrypted file, and the
        // factory is then expected to fall back to the unencrypted store over the plain file.
        prefs(SharedElements.CYRIZO_STORAGE_ENC_V2).edit().putString("sps_aes_key", "not base64!").commit()
        SharedElementsFactory.savedInstance = null
        val unsecured = SharedElementsFactory.get(context)
        assertTrue(unsecured is UnsecuredSharedElements && unsecured !is SharedElementsInMemory)
        unsecured.setProjectID("plain")
        assertEquals("plain", plain.getString(PREF_PROJECT_ID, null))
        // The unencrypted store migrates nothing and keeps its values.
        assertEquals(0, unsecured.migrateData(context, mapOf(ARG_PROJECT_ID to "p")))
        assertEquals("plain", unsecured.getProjectID())

        SharedElementsFactory.savedInstance = null
        // The in-memory variant with retainSharedPref reads the values already in the plain file
        // and still writes through to it.
        val retained = SharedElementsFactory.get(context, fallbackToMemory = true, retainSharedPref = true)
        assertTrue(retained is SharedElementsInMemory)
        assertEquals("plain", retained.getProjectID())
        retained.setUniqueDevice("unique")
        assertEquals("unique", plain.getString(SharedElements.PREF_UNIQUE_ID, null))

        SharedElementsFactory.savedInstance = null
        // Without retainSharedPref, creation empties the plain file and later writes stay only in
        // memory.
        val memory = SharedElementsFactory.get(context, fallbackToMemory = true, retainSharedPref = false)
        assertTrue(plain.all.isEmpty())
        memory.setProjectID("memory")
        assertEquals("memory", memory.getProjectID())
        assertTrue(plain.all.isEmpty())
    }
}
