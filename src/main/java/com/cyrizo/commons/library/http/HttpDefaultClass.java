/*
 * Builds and runs HTTP requests against the gateway URL held in SharedElements, with OkHttp doing
 * the transport. A Builder joins the gateway base with a path and optional query string and
 * collects headers. One of its verb methods (get, post, put, delete) adds the default headers and
 * the saved JWT, sets the method and body, and constructs the request object, which builds the
 * final OkHttp Request and logs it at once. getResponse then runs the call synchronously and wraps
 * the status and body text in a Result. On a 401 it can refresh the JWT once and retry, and it
 * stores any JWT the gateway returns in the same SharedElements store.
 */
package com.cyrizo.commons.library.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.SharedElements;
import com.cyrizo.commons.library.SharedElementsFactory;
import com.cyrizo.commons.library.api.FlyJWT;
import com.cyrizo.commons.library.exceptions.CyrizoDisabledException;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.NotConnectedException;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.internal.QueryParameters;
import com.cyrizo.commons.library.models.internal.Result;
import com.cyrizo.commons.library.utils.Utilities;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * CyrizoHttp Base Request Class
 *
 * This class is a wrapper class for making HTTP requests to the Cyrizo GATEWAY
 *
 * @param <T> Model specific to the request
 */
public class HttpDefaultClass<T> {

    private static final String TAG_NETWORK = "Network";

    private Request request;
    private Context context;
    private SharedElements sharedElements;
    private OkHttpClient client;
    /**
     * When true, a 401 response triggers one JWT refresh and retry inside getResponse.
     */
    private boolean shouldRefreshJWT;
    /**
     * Starts at 0 and is never reset, so each instance refreshes the JWT at most once over its
     * lifetime.
     */
    private int refreshAttempts;

    public HttpDefaultClass(Builder builder) {
        context = builder.mContext;
        shouldRefreshJWT = builder.mShouldRefreshJWT;
        // The Builder's Request.Builder must already have a URL and method, which every verb
        // method sets before calling this constructor.
        request = builder.mRequest.build();
        client = HttpHelper.getClient().getClient();
        sharedElements = SharedElementsFactory.INSTANCE.get(context);

        // Logging happens at construction, so a request is logged even if getResponse is never
        // called.
        printHttpRequest();
    }

    /**
     * CyrizoHttpRequest.Builder
     *
     * This is a secondary builder for HttpRequests
     *
     * Builds the gateway URL, headers and body of the request.
     */
    public static class Builder {

        private Context mContext;
        private String mUrl;
        private Request.Builder mRequest;
        private boolean mShouldRefreshJWT;

        public Builder(Context context, boolean shouldRefreshJWT, String url) {
            mContext = context;
            mShouldRefreshJWT = shouldRefreshJWT;
            // The path is appended to the gateway base as plain text, with no separator added and
            // no query string.
            mUrl = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + url;

            mRequest = new Request.Builder();
        }

        /**
         * Builds the query string by hand. For example, {"a": ["x y", "z"], "": ["raw"]} gives
         * base?a=x+y&a=z&raw, in the map's iteration order.
         */
        public Builder(Context context, boolean shouldRefreshJWT, String url, QueryParameters queryParameters) {
            mContext = context;
            mShouldRefreshJWT = shouldRefreshJWT;
            String urlString = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + url;

            mRequest = new Request.Builder();

            if (queryParameters != null &&
                    queryParameters.getQueryParams() != null &&
                    queryParameters.getQueryParams().size() > 0) {
                urlString += "?";
                StringBuilder urlBuilder = new StringBuilder(urlString);
                for (Map.Entry<String, ArrayList<String>> entries : queryParameters.getQueryParams().entrySet()) {
                    for (String entry : entries.getValue()) {
                        // Values with a non-empty key are URL-encoded, but the key is not. Values
                        // under a null or empty key are appended verbatim as a raw fragment.
                        if(entries.getKey() != null && entries.getKey().length() != 0) {
                            try {
                                urlBuilder.append(entries.getKey()).append("=").append(URLEncoder.encode(entry, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is always supported on Java, so this unencoded fallback is
                                // not expected to run.
                                urlBuilder.append(entries.getKey()).append("=").append(entry);
                            }
                        } else {
                            urlBuilder.append(entry);
                        }
                        urlBuilder.append("&");
                    }
                }
                urlString = urlBuilder.toString();
                // Drops the trailing "&". If every value list was empty, it drops the lone "?"
                // instead, which leaves the bare URL.
                urlString = urlString.substring(0, urlString.length()-1);
            }
            mUrl = urlString;
        }

        public Builder(Context context, boolean shouldRefreshJWT, String url, Map<String, String> parameters) {
            mContext = context;
            mShouldRefreshJWT = shouldRefreshJWT;
            final String urlString = SharedElementsFactory.INSTANCE.get(context).getGatewayURL() + url;

            mRequest = new Request.Builder();

            // HttpUrl.parse returns null for a URL it cannot parse, so a malformed gateway URL or
            // path throws NullPointerException here.
            HttpUrl.Builder urlBuilder = HttpUrl.parse(urlString).newBuilder();
            if (parameters != null) {
                for (Map.Entry<String, String> entries : parameters.entrySet()) {
                    // Unlike the QueryParameters constructor, HttpUrl encodes both keys and
                    // values.
                    urlBuilder.addQueryParameter(entries.getKey(), entries.getValue());
                }
            }
            mUrl = urlBuilder.build().toString();
        }

        /**
         * Each header replaces any earlier value with the same name. Headers named X-User-Agent,
         * Accept, Content-Type, Accept-Language or X-Authorization are overwritten later by
         * setupRequest.
         */
        public Builder addHeaders(@NonNull HashMap<String, String> headers) {
            if(headers != null && headers.size() > 0)
                headers(headers);
            return this;
        }

        /**
         * Equivalent to addHeaders with a one-entry map.
         */
        public Builder addHeader(String key, String value) {
            HashMap<String, String> listOfHeaders = new HashMap<>();
            listOfHeaders.put(key, value);
            headers(listOfHeaders);

            return this;
        }

        public HttpDefaultClass delete() {
            setupRequest();

            mRequest.delete();

            return new HttpDefaultClass(this);
        }

        /**
         * A DELETE that carries a JSON body, with the same media type as the JSON post and put
         * methods.
         */
        public HttpDefaultClass delete(String json) {
            setupRequest();

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    json);


            mRequest.delete(requestBody);

            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass get() {
            setupRequest();

            mRequest.get();

            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass post(RequestBody body) {
            setupRequest();

            mRequest.post(body);

            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass post(String json) {
            setupRequest();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                    , json);

            mRequest.post(requestBody);

            return new HttpDefaultClass<>(this);
        }

        /**
         * Each entry is removed from the caller's map as it is added to the form, so formParams is
         * empty after this call.
         */
        public HttpDefaultClass post(HashMap<String, String> formParams) {
            setupRequest();

            FormBody.Builder formBody = new FormBody.Builder();
            for (Iterator<Map.Entry<String, String>> it = formParams.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> pair = it.next();
                formBody.add(pair.getKey(), pair.getValue());
                it.remove();
            }

            // setupRequest has already set Content-Type to application/json. OkHttp normally takes
            // the form's content type from the body, so the header may differ from what is
            // actually sent.
            mRequest.post(formBody.build());

            return new HttpDefaultClass<>(this);
        }

        public HttpDefaultClass put(RequestBody body) {
            setupRequest();

            mRequest.put(body);

            return new HttpDefaultClass(this);
        }

        public HttpDefaultClass put(String json) {
            setupRequest();

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8")
                    , json);

            mRequest.put(requestBody);

            return new HttpDefaultClass(this);
        }

        /**
         * Sets the URL and the default headers of the request, including the saved JWT if there is one.
         */
        private void setupRequest() {
            // Locks on the builder itself, the same lock that headers() uses, so the two cannot
            // interleave on one builder.
            synchronized (this) {
                SharedElements sharedElements = SharedElementsFactory.INSTANCE.get(mContext);
                mRequest
                        .url(mUrl)
                        .header("X-User-Agent", Utilities.getUserAgentAsJSON(mContext))
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .header("Accept-Language", "all");

                    String jwtToken = sharedElements.getSavedJWTToken();
                // Requires getSavedJWTToken to return a non-null string. With an empty token, the
                // request carries no X-Authorization header.
                if(jwtToken.length() > 0)
                    mRequest.header("X-Authorization", jwtToken);
            }
        }

        /**
         * Uses header() rather than addHeader(), so a repeated name keeps only its last value.
         */
        private void headers(HashMap<String, String> headers) {
            synchronized (this) {
                if(headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        mRequest.header(header.getKey(), header.getValue());
                    }
                }
            }
        }

    }

    private void printHttpRequest() {
        Logger.appendTag(TAG_NETWORK).d("Request URL - " + request.url().toString());

        Headers headers = request.headers();
        Set<String> headerNames = headers.names();

        for (final String headerName : headerNames) {
            // The JWT is a credential and is not written to the log
            String headerValue = "X-Authorization".equalsIgnoreCase(headerName) ? "****" : headers.get(headerName);
            Logger.appendTag(TAG_NETWORK).d("Request Header - (" + headerName + " = " + headerValue + ")");
        }

        // The body is written into an in-memory buffer and logged in full as UTF-8 text. Any write
        // failure is silently ignored, so logging never stops the request.
        if(request.body() != null) {
            try {
                Buffer buffer = new Buffer();
                Request copy = request.newBuilder().build();
                copy.body().writeTo(buffer);
                String body = buffer.readUtf8();
                Logger.appendTag(TAG_NETWORK).d("Request Body - " + body);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Get the request object for the HttpRequest Class.
     *
     * @return OkHttp Request Object
     */
    Request getRequest() {
        return request;
    }

    /**
     * Get the response of the request
     *
     * @return Result, which includes the code, and the result
     */
    public Result<T> getResponse() throws IOException, CyrizoDisabledException {
        // Blocks the calling thread until the response arrives. Call it off the main thread.
        long timeStart = System.currentTimeMillis();

        try {
            Response response = client.newCall(request).execute();
            int statusCode = response.code();
            Logger.appendTag(TAG_NETWORK).d("Response - Time to Process Request: " + (System.currentTimeMillis() - timeStart));
            Logger.appendTag(TAG_NETWORK).d("Response Code: " + statusCode);

            String result = null;
            if(response.body() != null) {
                // string() reads the whole body into memory, so the body cannot be read again
                // later in this method.
                result = response.body().string();
                Logger.appendTag(TAG_NETWORK).d("Response - Result: " + result);
            }

            // The body has already been logged at this point, but a 503 is reported only as an
            // exception and never as a Result.
            if(statusCode == 503) throw new CyrizoDisabledException("Cyrizo is currently not available");

            // This is for auto refreshing JWT, as required
            if(statusCode == 401 && shouldRefreshJWT) {
                final int MAX_REFRESH_ATTEMPTS = 1;

                // On a fresh instance refreshAttempts is 0, so the first 401 refreshes. A second
                // 401 falls through and is returned as an ordinary 401 Result.
                if(refreshAttempts < MAX_REFRESH_ATTEMPTS) {
                    refreshAttempts++;
                    Result jwtRefreshCheck;
                    try {
                        FlyJWT flyJWT = FlyJWT.Companion.get(context);

                        // refresh() is expected to save the new JWT in SharedElements, which the
                        // retry below reads.
                        jwtRefreshCheck = flyJWT.refresh();
                        if(jwtRefreshCheck.getStatus() == RequestStatus.COMPLETED) {
                            // Runs the request again with the JWT that the refresh saved.
                            // refreshAttempts is already 1 here, so this nested call cannot refresh again.
                            request = request.newBuilder().header("X-Authorization", sharedElements.getSavedJWTToken()).build();
                            return getResponse();
                        } else {
                            // When result returns NotConnectedException from the Network,
                            // we should add status code of 401, so we know that it's an unauthorized response
                            if(jwtRefreshCheck.getException() instanceof NotConnectedException) {
                                // A connectivity failure during the refresh is reported as 401
                                // with the exception message, not as a network error.
                                return new Result(401, jwtRefreshCheck.getException().getMessage());
                            }
                            // Any other failed refresh result is returned unchanged, so its status
                            // and content describe the refresh call, not this request.
                            return (Result<T>) jwtRefreshCheck;
                        }
                    } catch (CyrizoException e) {
                        Logger.exception("CyrizoHttpRequest.getResponse", e);
                        // A CyrizoException thrown during the refresh is logged and reported as
                        // status 500.
                        return new Result(500, e.getMessage());
                    }
                }

            }

            // Capture any JWT, if there are any
            Headers responseHeaders = response.headers();
            // Reached for every status except 503 and a 401 that went through a refresh. A
            // non-empty X-Authorization response header replaces the saved JWT, and later requests
            // send it.
            final String jwtToken = responseHeaders.get("X-Authorization");
            if(jwtToken != null && jwtToken.length() > 0) {
                sharedElements.setJWTToken(jwtToken);
            }

            // Both branches build the same Result, and a missing body gives a null result.
            if(result != null) {
                return new Result(statusCode, result);
            } else {
                return new Result(statusCode, null);
            }

        } catch (SocketTimeoutException e) {
            // Timeouts become a 504 Result and other socket errors a 500. Any other IOException,
            // such as a DNS failure, propagates to the caller.
            return new Result<>(504, "Request Timed Out");
        } catch (SocketException e) {
            return new Result<>(500, "Socket Exception");
        }
    }

}
