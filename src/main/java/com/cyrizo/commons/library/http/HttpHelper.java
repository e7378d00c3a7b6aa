package com.cyrizo.commons.library.http;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient that every request shares, so connections and threads are reused.
 */
public final class HttpHelper {

    private static final SharedClient SHARED_CLIENT = new SharedClient();

    private HttpHelper() {
    }

    public static SharedClient getClient() {
        return SHARED_CLIENT;
    }

    public static final class SharedClient {
        private final OkHttpClient client = new OkHttpClient();

        private SharedClient() {
        }

        public OkHttpClient getClient() {
            return client;
        }
    }
}
