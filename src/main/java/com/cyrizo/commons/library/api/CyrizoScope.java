package com.cyrizo.commons.library.api;

import android.content.Context;

import com.cyrizo.commons.library.models.User;

/**
 * CyrizoScope Base Class
 *
 * Extend this class to receive callbacks about the user's session state.
 */
public abstract class CyrizoScope {

    /**
     * The name given at construction. There is no setter, so it stays fixed for the life of the
     * scope.
     */
    private String scopeName;

    /**
     * Subclasses pass their name here. The four abstract callbacks below must all be implemented
     * to receive session state changes.
     */
    public CyrizoScope(String name) {
        scopeName = name;
    }

    public String getScopeName() {
        return scopeName;
    }

    /**
     * On Cyrizo user connection successful, this method will be called
     *
     * @param context The context of your application
     * @param user The Cyrizo user object
     */
    public abstract void onConnected(Context context, User user);

    /**
     *
     * when user has been successfully signed out from the Cyrizo backend, this callback will be called
     *
     * @param context The context of your application
     * @param accountId The current users' account ID
     */
    public abstract void onDisconnected(Context context, String accountId);

    /**
     * When user has been successfully deleted it's account from the Cyrizo backend, this callback will be called
     *
     * @param context The context of your application
     * @param userId The current users' account ID
     */
    public abstract void onAccountDestroyed(Context context, String userId);

    /**
     * When user has been successfully signed in and the opted in state has change, this callback will be called
     *
     * @param context The context of your application
     * @param currentState The current state of the user's opted in state
     */
    public abstract void onOptedStateChange(Context context, boolean currentState);

}
