package com.cyrizo.commons.library.http;

/**
 * The outcome of a request to the gateway, as read from its status code.
 */
public enum RequestStatus {
    /** A 2xx answer. */
    COMPLETED,
    /** A 404 answer. */
    NOT_FOUND,
    /** Any other answer, or no answer; the Result carries the exception. */
    FAILED
}
