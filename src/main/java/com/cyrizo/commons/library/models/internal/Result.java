package com.cyrizo.commons.library.models.internal;

import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NotConnectedException;
import com.cyrizo.commons.library.exceptions.NotFoundException;
import com.cyrizo.commons.library.http.RequestStatus;

/**
 * The answer to a request: its status, the body as text, and the exception of a failure.
 *
 * @param <T> Model specific to the request
 */
public class Result<T> {

    private final RequestStatus status;
    private final Exception exception;
    private final String result;

    /**
     * 2xx is COMPLETED, 404 NOT_FOUND; any other code FAILED, a 401 with a NotConnectedException
     * and the rest with a CyrizoException, each holding the body as its message.
     */
    public Result(int code, String body) {
        this.result = body;
        if (code >= 200 && code < 300) {
            status = RequestStatus.COMPLETED;
            exception = null;
        } else if (code == 404) {
            status = RequestStatus.NOT_FOUND;
            exception = new NotFoundException();
        } else {
            status = RequestStatus.FAILED;
            exception = code == 401 ? new NotConnectedException(body) : new CyrizoException(code + ": " + body);
        }
    }

    /**
     * A request that failed before it had an answer.
     */
    public Result(Exception exception, String body) {
        this.status = RequestStatus.FAILED;
        this.exception = exception;
        this.result = body;
    }

    public RequestStatus getStatus() {
        return status;
    }

    public Exception getException() {
        return exception;
    }

    public String getResultAsString() {
        return result;
    }
}
