package com.cyrizo.commons.library.api.results;

import android.os.Handler;

import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.models.internal.Result;

import java.util.concurrent.ExecutorService;

/**
 * A request running on its executor, whose outcome reaches the callback once, on the handler's
 * thread, unless it was cancelled first.
 */
public abstract class RequestResult {

    private final Handler handler;
    private final ExecutorService executor;
    private boolean delivered;
    private volatile boolean cancelled;

    RequestResult(Handler handler, ExecutorService executor) {
        this.handler = handler;
        this.executor = executor;
    }

    /**
     * Stops the request; its callback is not called after this.
     */
    public void cancel() {
        cancelled = true;
        executor.shutdownNow();
    }

    /**
     * COMPLETED is a success, any other status a failure with the result's exception.
     */
    public void setResult(Result result) {
        if (result.getStatus() == RequestStatus.COMPLETED) {
            onCompleted(result);
        } else {
            setFailed(result.getException());
        }
    }

    public void setFailed(final Exception exception) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(exception);
            }
        });
    }

    abstract void onCompleted(Result result);

    abstract void onFailure(Exception exception);

    synchronized void deliver(final Runnable outcome) {
        if (delivered || cancelled)
            return;
        delivered = true;
        executor.shutdown();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled)
                    outcome.run();
            }
        });
    }
}
