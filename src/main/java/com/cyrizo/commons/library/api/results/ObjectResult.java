package com.cyrizo.commons.library.api.results;

import android.os.Handler;

import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;

/**
 * A request that returns a value; its outcome reaches an {@link ObjectResultCallback}.
 *
 * @param <T> Type of the value
 */
public class ObjectResult<T> extends RequestResult {

    private final ObjectResultCallback<T> callback;

    public ObjectResult(ObjectResultCallback<T> callback, Handler handler, ExecutorService executor) {
        super(handler, executor);
        this.callback = callback;
    }

    /**
     * Takes the value as the request read it; it is handed to the callback as T.
     */
    @SuppressWarnings("unchecked")
    public void setSuccess(final Object value) {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onSuccess((T) value);
            }
        });
    }

    @Override
    void onCompleted(Result result) {
        setSuccess(result.getResultAsString());
    }

    @Override
    void onFailure(Exception exception) {
        if (callback != null)
            callback.onFailure(exception);
    }
}
