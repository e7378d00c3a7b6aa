/*
 * Provides blocking GET, POST, PUT and DELETE calls to the gateway. Each call builds an
 * HttpDefaultClass.Builder with JWT refresh on, adds the caller's headers if there are any, and
 * hands the built request to send. send returns the Result read from the response. An IOException
 * becomes a NotConnectedException after it is logged under the caller's method identifier. FlyJWT
 * reuses send with the refresh flag off, so the token exchange cannot start a refresh of its own.
 */
package com.cyrizo.commons.library.api;

import android.content.Context;

import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NotConnectedException;
import com.cyrizo.commons.library.http.HttpDefaultClass;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.RequestBody;

/**
 * Sends requests to the gateway and waits for their answers, refreshing the JWT when the gateway
 * asks for it. Call it from a background thread.
 */
public final class FlyAway {

    /**
     * Only the static methods are used, so no instance is ever created.
     */
    private FlyAway() {
    }

    /**
     * The only generic entry point; T is not checked, and the Result still holds the body as text.
     */
    public static <T> Result<T> get(Context context, String endpoint, QueryParameters queryParameters,
                                    String methodIdentifier, HashMap<String, String> headers) throws CyrizoException {
        return send(builder(context, endpoint, queryParameters, headers).get(), methodIdentifier);
    }

    public static Result<String> post(Context context, String endpoint, String body, QueryParameters queryParameters,
                                      String methodIdentifier, HashMap<String, String> headers) throws CyrizoException {
        return send(builder(context, endpoint, queryParameters, headers).post(body), methodIdentifier);
    }

    public static Result<String> post(Context context, String endpoint, RequestBody body, QueryParameters queryParameters,
                                      String methodIdentifier, HashMap<String, String> headers) throws CyrizoException {
        return send(builder(context, endpoint, queryParameters, headers).post(body), methodIdentifier);
    }

    public static Result<String> put(Context context, String endpoint, String body, QueryParameters queryParameters,
                                     String methodIdentifier, HashMap<String, String> headers) throws CyrizoException {
        return send(builder(context, endpoint, queryParameters, headers).put(body), methodIdentifier);
    }

    public static Result<String> put(Context context, String endpoint, RequestBody body, QueryParameters queryParameters,
                                     String methodIdentifier, HashMap<String, String> headers) throws CyrizoException {
        return send(builder(context, endpoint, queryParameters, headers).put(body), methodIdentifier);
    }

    public static Result<String> delete(Context context, String endpoint, String methodIdentifier,
                                        HashMap<String, String> headers) throws CyrizoException {
        // A DELETE carries no query parameters and no body.
        return send(builder(context, endpoint, null, headers).delete(), methodIdentifier);
    }

    private static HttpDefaultClass.Builder builder(Context context, String endpoint, QueryParameters queryParameters,
                                                    HashMap<String, String> headers) {
        // true is the flag that FlyJWT sets to false, so requests built here may refresh the JWT.
        HttpDefaultClass.Builder builder = new HttpDefaultClass.Builder(context, true, endpoint, queryParameters);
        // A null map means no extra headers, not an error.
        if (headers != null)
            builder.addHeaders(headers);
        return builder;
    }

    /**
     * An answer that never came, for lack of a connection, becomes a NotConnectedException.
     */
    @SuppressWarnings("unchecked")
    static <T> Result<T> send(HttpDefaultClass request, String methodIdentifier) throws CyrizoException {
        // The gateway's status code is carried inside the returned Result; only the lack of an
        // answer reaches the catch.
        try {
            return request.getResponse();
        } catch (IOException e) {
            Logger.exception(methodIdentifier, e);
            // The IOException's message is kept, and the original exception survives only in the
            // log written above.
            throw new NotConnectedException(e.getMessage());
        }
    }
}
