package com.cyrizo.commons.library.api

import android.content.Context
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.User
import java.util.concurrent.ConcurrentHashMap

/**
 * Provides an interface through which CyrizoScopes can be added/removed at run-time.
 */
object ScopeOfficer {

    /**
     * Maps scope names to Cyrizo Scopes.
     */
    @JvmStatic
    var cyrizoScopes: ConcurrentHashMap<String, CyrizoScope> = ConcurrentHashMap()

    /**
     * Adds a Cyrizo Scope to receive callbacks from the framework.
     * @param scope CyrizoScope to add
     */
    @JvmStatic
    fun addScope(scope: CyrizoScope){
        Logger.i("Adding Scope " + scope.scopeName)
        // Scopes are keyed by scopeName, so adding a second scope with the same name replaces the
        // first.
        cyrizoScopes[scope.scopeName] = scope
    }

    /**
     * Removes a Cyrizo Scope from receiving callbacks from the framework
     *
     * @param scope CyrizoScope to remove
     */
    @JvmStatic
    fun removeScope(scope: CyrizoScope){
        Logger.i("Removing Scope " + scope.scopeName + "...")

        // Matches by name, not by instance, so any scope with the same name removes the one
        // registered. Removal through the iterator is allowed on a ConcurrentHashMap during
        // iteration.
        val iterator = cyrizoScopes.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key == scope.scopeName) {
                iterator.remove()

                Logger.i("Removing Scope " + scope.scopeName + " ... Success")
            }
        }
    }

    /**
     * Clears all scopes from the Scope Officer. This can be used in cases where the framework has been reset.
     */
    @JvmStatic
    internal fun clearScopes(){
        Logger.i("Clearing all scopes")
        // Registered scopes are dropped without any of their callbacks being called.
        cyrizoScopes.clear()
    }

    /**
     * Whenever the Framework is connected - whether through auth or if a cached User was found,
     * all CyrizoScopes will have this method called.
     *
     * @param context Context
     * @param user Cached User, that can be used or ignored.
     */
    fun onConnected(context: Context, user: User) {
        Logger.i("ScopeOfficer detected an onConnected")
        // The map's key iterator is weakly consistent: a scope may add or remove scopes from
        // inside its callback without a ConcurrentModificationException. A key removed after being
        // seen looks up null and is skipped by ?. Call order follows the map, not the order scopes
        // were added.
        for (scopeName: String in cyrizoScopes.keys) {
            Logger.i("... calling onConnected of " + scopeName)
            cyrizoScopes[scopeName]?.onConnected(context, user)
        }
    }

    /**
     * Whenever the Framework is disconnected, all CyrizoScopes will have this method called.
     *
     * @param context Context
     * @param jwtToken Authentication token.
     */
    fun onDisconnected(context: Context, jwtToken: String) {
        Logger.i("ScopeOfficer detected an onDisconnected")
        for (scopeName: String in cyrizoScopes.keys) {
            Logger.i("... calling onDisconnected of " + scopeName)
            cyrizoScopes[scopeName]?.onDisconnected(context, jwtToken)
        }
    }

    /**
     * Whenever the Framework was to destroy an account, all CyrizoScopes will have this method called.
     *
     * @param context Context
     * @param jwtToken Authentication token.
     */
    fun onAccountDestroyed(context: Context, jwtToken: String) {
        Logger.i("ScopeOfficer detected an onAccountDestroyed")
        for (scopeName: String in cyrizoScopes.keys) {
            Logger.i("... calling onAccountDestroyed of " + scopeName)
            cyrizoScopes[scopeName]?.onAccountDestroyed(context, jwtToken)
        }
    }

    /**
     * Whenever a user's or device is opted in or out all CyrizoScopes will have this method called.
     *
     * @param context Context
     * @param optedState Opted value.
     */
    fun onOptedStateChange(context: Context, optedState: Boolean) {
        Logger.i("ScopeOfficer detected an onOptedStateChange")
        for (scopeName: String in cyrizoScopes.keys) {
            Logger.i("... calling onOptedStateChange of " + scopeName)
            cyrizoScopes[scopeName]?.onOptedStateChange(context, optedState)
        }
    }
}
