/*
 * Tests ScopeOfficer's static registry of scopes keyed by name, and how it passes each lifecycle
 * event to every registered scope. RecordingScope logs each callback as a string in call order so
 * a test can compare the whole sequence. The registry outlives a test, so it is cleared after each
 * one.
 */
package com.cyrizo.commons.library.api

import android.content.Context
import com.cyrizo.commons.library.models.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScopeOfficerTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    class RecordingScope(name: String) : CyrizoScope(name) {
        val calls = ArrayList<String>()
        override fun onConnected(context: Context, user: User) { calls.add("connected ${user.id}") }
        override fun onDisconnected(context: Context, accountId: String) { calls.add("disconnected $accountId") }
        override fun onAccountDestroyed(context: Context, userId: String) { calls.add("destroyed $userId") }
        override fun onOptedStateChange(context: Context, currentState: Boolean) { calls.add("opted $currentState") }
    }

    @After
    fun clear() = ScopeOfficer.clearScopes()

    @Test
    fun eachScopeHearsEveryDispatch() {
        val scopes = listOf(RecordingScope("a"), RecordingScope("b"))
        scopes.forEach { ScopeOfficer.addScope(it) }
        ScopeOfficer.onConnected(context, User("u-1", "d-1"))
        ScopeOfficer.onDisconnected(context, "jwt-1")
        ScopeOfficer.onAccountDestroyed(context, "jwt-2")
        ScopeOfficer.onOptedStateChange(context, true)
        scopes.forEach {
            assertEquals(listOf("connected u-1", "disconnected jwt-1", "destroyed jwt-2", "opted true"), it.calls)
        }
    }

    @Test
    fun scopesAreKeptByName() {
        val first = RecordingScope("a")
        // Same name as first: adding it replaces first in the registry, so only second hears the
        // dispatch.
        val second = RecordingScope("a")
        ScopeOfficer.addScope(first)
        ScopeOfficer.addScope(second)
        ScopeOfficer.onOptedStateChange(context, false)
        assertEquals(listOf<String>(), first.calls)
        assertEquals(listOf("opted false"), second.calls)

        ScopeOfficer.addScope(RecordingScope("b"))
        // Removal goes by name, so a new instance named "a" removes the registered one.
        ScopeOfficer.removeScope(RecordingScope("a"))
        assertEquals(setOf("b"), ScopeOfficer.cyrizoScopes.keys)
        ScopeOfficer.clearScopes()
        assertEquals(0, ScopeOfficer.cyrizoScopes.size)
    }
}
