/*
 * Delivers the outcome of a request that returns no value to a BasicResultCallback. A COMPLETED
 * Result becomes onSuccess with its body dropped. setSuccess goes through RequestResult.deliver,
 * which posts the outcome at most once, and not at all after cancel. A null callback makes both
 * outcomes no-ops.
 */
package com.cyrizo.commons.library.api.results;

import android.os.Handler;

import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;

/**
 * A request that returns no value; its outcome reaches a {@link BasicResultCallback}.
 */
public class BasicResult extends RequestResult {

    private final BasicResultCallback callback;

    public BasicResult(BasicResultCallback callback, Handler handler, ExecutorService executor) {
        super(handler, executor);
        this.callback = callback;
    }

    public void setSuccess() {
        deliver(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onSuccess();
            }
        });
    }

    @Override
    void onCompleted(Result result) {
        setSuccess();
    }

    @Override
    void onFailure(Exception exception) {
        // This already runs inside the runnable that setFailed passes to deliver, so it calls the
        // callback directly.
        if (callback != null)
            callback.onFailure(exception);
    }
}
