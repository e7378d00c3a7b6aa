package com.cyrizo.commons.library.api.results.callbacks;

/**
 * Hears the value of a request that succeeded, or the exception of one that failed.
 *
 * @param <T> Type of the value
 */
public interface ObjectResultCallback<T> {

    void onSuccess(T value);

    void onFailure(Exception exception);
}
