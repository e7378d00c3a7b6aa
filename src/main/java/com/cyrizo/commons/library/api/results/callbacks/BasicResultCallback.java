package com.cyrizo.commons.library.api.results.callbacks;

/**
 * Hears whether a request that returns no value succeeded.
 */
public interface BasicResultCallback {

    void onSuccess();

    void onFailure(Exception exception);
}
