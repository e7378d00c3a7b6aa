package com.cyrizo.internal.models.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.cyrizo.commons.library.api.FlyAway;
import com.cyrizo.commons.library.api.results.BasicResult;
import com.cyrizo.commons.library.api.results.ObjectResult;
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback;
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback;
import com.cyrizo.commons.library.exceptions.CyrizoException;
import com.cyrizo.commons.library.exceptions.InvalidJsonFormatException;
import com.cyrizo.commons.library.exceptions.NotFoundException;
import com.cyrizo.commons.library.http.RequestStatus;
import com.cyrizo.commons.library.logging.Logger;
import com.cyrizo.commons.library.models.JsonParser;
import com.cyrizo.commons.library.models.internal.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes user preferences through the remote "/kernel/userpref" endpoint. Every call
 * runs on its own new single-thread executor and hands that executor and this class's handler to
 * the returned result object, so two calls are never ordered relative to each other.
 */
public class CyrizoPreferences {

    static MediaType MEDIA_TYPE_PLAIN = MediaType.parse("text/plain; charset=utf-8");
    static final String API_USER_PREF = "/kernel/userpref";

    private Handler handler;
    private Context context;

    /**
     * Results built by this instance get a handler on the main looper, the thread callbacks are
     * expected to reach.
     */
    public CyrizoPreferences(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lets the caller pick the handler the result objects are given, for example one bound to
     * another looper.
     */
    public CyrizoPreferences(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Get stored boolean value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback notification callback
     * @return RequestResult to be canceled if needs to
     */
    public ObjectResult<Boolean> getBoolean(String key,
                                         boolean defaultValue,
                                         ObjectResultCallback<Boolean> callback) {
        // defaultValue is delivered only when the key is absent. A stored value that is present is
        // parsed as described in get.
        return get(context, key, defaultValue, Boolean.class, callback);
    }

    /**
     * Get stored double value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback notification callback
     * @return RequestResult to be canceled if needs to
     */
    public ObjectResult<Double> getDouble(String key,
                                          double defaultValue,
                                       ObjectResultCallback<Double> callback) {
        return get(context, key, defaultValue, Double.class, callback);
    }

    /**
     * Get stored integer value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback notification callback
     * @return RequestResult to be canceled if needs to
     */
    public ObjectResult<Integer> getInt(String key,
                                      int defaultValue,
                                      ObjectResultCallback<Integer> callback) {
        return get(context, key, defaultValue, Integer.class, callback);
    }

    /**
     * Get stored long value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback notification callback
     * @return RequestResult to be canceled if needs to
     */
    public ObjectResult<Long> getLong(String key,
                                        long defaultValue,
                                        ObjectResultCallback<Long> callback) {
        return get(context, key, defaultValue, Long.class, callback);
    }

    /**
     * Get stored string value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback notification callback
     * @return RequestResult to be canceled if needs to
     */
    public ObjectResult<String> getString(String key,
                                              String defaultValue,
                                              ObjectResultCallback<String> callback) {
        return get(context, key, defaultValue, String.class, callback);
    }

    /**
     * Get stored ArrayList<Boolean> value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    public ObjectResult<ArrayList<Boolean>> getBooleanList(String key, ObjectResultCallback<ArrayList<Boolean>> callback) {
        // The element type is never checked here. Elements arrive as whatever the JSON parser
        // produced, see getList.
        return getList(context, key, Boolean.class, callback);
    }

    /**
     * Get stored ArrayList<String> value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    public ObjectResult<ArrayList<String>> getStringList(String key, ObjectResultCallback<ArrayList<String>> callback) {
        return getList(context, key, String.class, callback);
    }

    /**
     * Get stored ArrayList<Double> value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    public ObjectResult<ArrayList<Double>> getDoubleList(String key, ObjectResultCallback<ArrayList<Double>> callback) {
        return getList(context, key, Double.class, callback);
    }

    /**
     * Get stored ArrayList<Integer> value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    public ObjectResult<ArrayList<Integer>> getIntList(String key, ObjectResultCallback<ArrayList<Integer>> callback) {
        return getList(context, key, Integer.class, callback);
    }

    /**
     * Get stored ArrayList<Long> value in {@link CyrizoPreferences}
     *
     * @param key   Key to be retrieved
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    public ObjectResult<ArrayList<Long>> getLongList(String key, ObjectResultCallback<ArrayList<Long>> callback) {
        return getList(context, key, Long.class, callback);
    }

    /**
     * Get stored Object value in {@link CyrizoPreferences}
     *
     * @param key        Key to be retrieved
     * @param jsonClass  Object class that needs parsing
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    public <T extends JsonParser> ObjectResult<T> getObject(String key, Class<T> jsonClass, ObjectResultCallback<T> callback) {
        return getJson(context, key, jsonClass, callback);
    }

    /**
     * Get stored ArrayList<T extends JsonParser> value in {@link CyrizoPreferences}
     *
     * @param key        Key to be retrieved
     * @param jsonClass  Object class that needs parsing
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    public <T extends JsonParser> ObjectResult<ArrayList<T>> getObjectList(String key, Class<T> jsonClass, ObjectResultCallback<ArrayList<T>> callback) {
        return getJsonList(context, key, jsonClass, callback);
    }

    /**
     * Put Boolean value into CyrizoPreferences
     *
     * @param key      Key Name
     * @param value    boolean value to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putBoolean(String key, boolean value, BasicResultCallback callback) {
        // Scalars are stored as their toString text with a plain-text media type, e.g. true
        // becomes "true" and 2.5 becomes "2.5". The getters parse that text back.
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Boolean.toString(value)), callback);
    }

    /**
     * Put String value into CyrizoPreferences
     *
     * @param key      Key Name
     * @param value    String value to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putString(String key, String value, BasicResultCallback callback) {
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, value), callback);
    }

    /**
     * Put Double value into CyrizoPreferences
     *
     * @param key      Key Name
     * @param value    Double value to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putDouble(String key, double value, BasicResultCallback callback) {
        // Double.toString may produce exponent form such as "1.0E10" for 1e10. Double.valueOf in
        // get reads that form back.
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Double.toString(value)), callback);
    }

    /**
     * Put Integer value into CyrizoPreferences
     *
     * @param key      Key Name
     * @param value    Integer value to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putInt(String key, int value, BasicResultCallback callback) {
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Integer.toString(value)), callback);
    }

    /**
     * Put Long value into CyrizoPreferences
     *
     * @param key      Key Name
     * @param value    Long value to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putLong(String key, long value, BasicResultCallback callback) {
        return update(context, key, RequestBody.create(MEDIA_TYPE_PLAIN, Long.toString(value)), callback);
    }

    /**
     * Put ArrayList<Boolean> into CyrizoPreferences
     *
     * @param key      Key Name
     * @param values    Boolean values to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putBooleanList(String key, ArrayList<Boolean> values, BasicResultCallback callback) {
        return putInternalArrayList(key, values, callback);
    }

    /**
     * Put ArrayList<String> into CyrizoPreferences
     *
     * @param key      Key Name
     * @param values    String values to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putStringList(String key, ArrayList<String> values, BasicResultCallback callback) {
        return putInternalArrayList(key, values, callback);
    }

    /**
     * Put ArrayList<Double> into CyrizoPreferences
     *
     * @param key      Key Name
     * @param values    Double values to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putDoubleList(String key, ArrayList<Double> values, BasicResultCallback callback) {
        return putInternalArrayList(key, values, callback);
    }

    /**
     * Put ArrayList<Integer> into CyrizoPreferences
     *
     * @param key      Key Name
     * @param values    Integer values to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putIntList(String key, ArrayList<Integer> values, BasicResultCallback callback) {
        return putInternalArrayList(key, values, callback);
    }

    /**
     * Put ArrayList<Long> into CyrizoPreferences
     *
     * @param key      Key Name
     * @param values    Long values to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putLongList(String key, ArrayList<Long> values, BasicResultCallback callback) {
        return putInternalArrayList(key, values, callback);
    }

    /**
     * Put Object {@link JsonParser} into CyrizoPreferences
     *
     * @param key      Key Name
     * @param value    Object to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putObject(String key, JsonParser value, BasicResultCallback callback) {
        // toJson is called on the caller's thread, before any request is started. The body is sent
        // as JSON, not plain text.
        RequestBody json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), value.toJson().toString());
        return update(context, key, json, callback);
    }

    /**
     * Put a list of {@link JsonParser} objects into CyrizoPreferences
     *
     * @param key      Key Name
     * @param values    Object list to be stored
     * @param callback Notification callback
     * @return RequestResult to be canceled if needs to
     */
    public BasicResult putObjectList(String key, ArrayList<? extends JsonParser> values, BasicResultCallback callback) {
        JSONArray array = new JSONArray();

        // Each element's toJson output becomes one array entry. An empty list is stored as "[]".
        for(JsonParser value : values)
            array.put(value.toJson());

        RequestBody json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), array.toString());
        return update(context, key, json, callback);
    }

    /**
     * Going to delete all stored Client preferences attributes
     *
     * @param callback Notification callback
     */
    public BasicResult clear(BasicResultCallback callback) {
        // A null key makes delete target the root URL, removing all stored preferences.
        return delete(context, null, callback);
    }

    /**
     * Going to delete specific Client preference attribute
     *
     * @param key Attribute name
     * @param callback Notification callback
     */
    public BasicResult remove(String key, BasicResultCallback callback) {
        return delete(context, key, callback);
    }

    /**
     * Deletes the preference stored under the given key, or all preferences if the key is null.
     * A NOT_FOUND response is treated as success.
     *
     * @param context Application context
     * @param key                   Key to be deleted, or null to delete all
     * @param callback           Notification callback to handle the response
     * @return RequestResult to wrap your callback and keep request state
     */
    protected BasicResult delete(final @NonNull Context context,
                                 final String key,
                                final BasicResultCallback callback) {

        // A fresh executor per call means no thread is shared between requests.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, ex);

        ex.execute(new Runnable() {
            @Override
            public void run() {
                final String methodIdentifier = "UserPreference.clear";
                try {
                    String url = API_USER_PREF;
                    // A null key leaves the URL at the root, which is how clear deletes every
                    // preference.
                    if (key != null)
                        url = url + "/" + key;
                    final Result result = FlyAway.delete(
                            context,
                            url,
                            methodIdentifier,
                            null);
                    // NOT_FOUND counts as success, so removing an absent key or clearing an empty
                    // store does not fail.
                    if (result.getStatus() != RequestStatus.COMPLETED &&
                            result.getStatus() != RequestStatus.NOT_FOUND) {
                        request.setResult(result);
                    } else {
                        request.setSuccess();
                    }
                } catch (CyrizoException e) {
                    request.setFailed(e);
                }

            }
        });

        return request;
    }

    /**
     * Get a stored primitive or string value; returns the default value if it is not found
     *
     * @param context Application context
     * @param key       name of the value to retrieve
     * @param callback  Notification callback
     * @return RequestResult to be canceled if needs to
     */
    protected <T> ObjectResult<T> get(final @NonNull Context context,
                                             final String key,
                                             final T defaultValue,
                                             final Class<T> clazz,
                                             final ObjectResultCallback<T> callback) {
        ExecutorService ex = Executors.newSingleThreadExecutor();
        // The result object holds the callback, handler and executor. It is returned at once while
        // the request runs in the background.
        final ObjectResult<T> request = new ObjectResult<>(callback, handler, ex);


        ex.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // The key is joined into the path as given. Any "/" it contains adds path
                    // segments, and a null key yields "/kernel/userpref/null".
                    final String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";

                    final Result<T> result = FlyAway.get(
                            context,
                            url,
                            null,
                            methodIdentifier,
                            null);

                    // The body is read as a string and converted according to clazz.
                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        String response = result.getResultAsString();
                        // Each branch asks whether clazz accepts the boxed type, so the first
                        // match wins. Object.class would take the String branch because it is
                        // tested first.
                        if (clazz.isAssignableFrom(String.class)) {
                            request.setSuccess(response);
                        } else if (clazz.isAssignableFrom(Integer.class)) {
                            // Parsing relies on the body being the plain text written by the
                            // matching put method, e.g. "42" from putInt(key, 42). Other text
                            // fails with InvalidJsonFormatException.
                            request.setSuccess(Integer.valueOf(response));
                        } else if (clazz.isAssignableFrom(Boolean.class)) {
                            // Boolean.valueOf gives true only for "true" ignoring case. Any other
                            // stored text reads as false rather than as an error.
                            request.setSuccess(Boolean.valueOf(response));
                        } else if (clazz.isAssignableFrom(Double.class)) {
                            request.setSuccess(Double.valueOf(response));
                        } else if (clazz.isAssignableFrom(Long.class)) {
                            request.setSuccess(Long.valueOf(response));
                        } else {
                            // Only String, Integer, Boolean, Double and Long are supported. Any
                            // other class fails even when the request succeeded.
                            Logger.e("CyrizoPreferences : InvalidJsonFormatException :" + key);
                            request.setFailed(new InvalidJsonFormatException());
                        }
                    } else if (result.getStatus() == RequestStatus.NOT_FOUND) {
                        // A missing key is not an error for single values: the caller's default is
                        // delivered as success.
                        request.setSuccess(defaultValue);
                    } else {
                        // Any other status is passed through unchanged so the result object can
                        // report it.
                        request.setResult(result);
                    }

                } catch (NumberFormatException e) {
                    request.setFailed(new InvalidJsonFormatException());
                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });

        return request;
    }

    /**
     * Get stored Object value in {@link CyrizoPreferences}
     *
     * @param context Application context
     * @param key       name of the value to retrieve
     * @param jsonClass Class of Object to de-parcel
     * @param callback  Notification callback
     * @return RequestResult to be canceled if needs to
     */
    protected <T extends JsonParser> ObjectResult<T> getJson(final @NonNull Context context,
                                                                 final String key,
                                                                 final Class<T> jsonClass,
                                           final ObjectResultCallback<T> callback) {

        ExecutorService ex = Executors.newSingleThreadExecutor();
        final ObjectResult<T> request = new ObjectResult<>(callback, handler, ex);

        ex.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    final String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";

                    final Result<T> result = FlyAway.get(
                            context,
                            url,
                            null,
                            methodIdentifier,
                            null);

                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        String response = result.getResultAsString();
                        try {
                            // jsonClass needs an accessible no-argument constructor. Without one,
                            // the reflection exceptions below turn the read into an
                            // InvalidJsonFormatException.
                            T obj = jsonClass.newInstance();
                            obj.fromJson(response);
                            request.setSuccess(obj);
                        } catch (JSONException | ClassCastException | InstantiationException | IllegalAccessException e) {
                            request.setFailed(new InvalidJsonFormatException());
                        }
                    } else if(result.getStatus() == RequestStatus.NOT_FOUND) {
                        // Unlike single values and lists, a missing object is reported as a
                        // NotFoundException rather than a default.
                        request.setFailed(new NotFoundException());
                    } else {
                        request.setResult(result);
                    }

                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });

        return request;
    }

    /**
     * Get stored Object list value in {@link CyrizoPreferences}
     *
     * @param context Application context
     * @param key       name of the value to retrieve
     * @param jsonClass Class of Object to de-parcel
     * @param callback  Notification callback
     * @return RequestResult to be canceled if needs to
     */
    protected <T extends JsonParser> ObjectResult<ArrayList<T>> getJsonList(final @NonNull Context context,
                                                         final String key,
                                                         final Class<T> jsonClass,
                                                         final ObjectResultCallback<ArrayList<T>> callback) {

        ExecutorService ex = Executors.newSingleThreadExecutor();
        final ObjectResult<ArrayList<T>> request = new ObjectResult<>(callback, handler, ex);
        ex.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    final String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";

                    final Result<ArrayList<T>> result = FlyAway.get(
                            context,
                            url,
                            null,
                            methodIdentifier,
                            null);

                    // Each array element is turned into a new jsonClass instance, keeping the
                    // array's order.
                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        String response = result.getResultAsString();
                        try {
                            ArrayList<T> objs = new ArrayList<>();
                            // The body must be a JSON array whose every element is an object. A
                            // non-object element makes getJSONObject throw a JSONException, which
                            // fails the whole read.
                            JSONArray array = new JSONArray(response);
                            for(int i = 0; i < array.length(); i++) {
                                T obj = jsonClass.newInstance();
                                obj.fromJson(array.getJSONObject(i).toString());
                                objs.add(obj);
                            }
                            request.setSuccess(objs);
                        } catch (JSONException | ClassCastException | InstantiationException | IllegalAccessException e) {
                            request.setFailed(new InvalidJsonFormatException());
                        }
                    } else if(result.getStatus() == RequestStatus.NOT_FOUND) {
                        // A missing key reads as an empty list, never as null.
                        request.setSuccess(new ArrayList<T>());
                    } else {
                        request.setResult(result);
                    }

                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });

        return request;
    }

    /**
     * Get stored ArrayList<T> value in {@link CyrizoPreferences}
     *
     * @param context Application context
     * @param key   Key to be retrieved
     * @param callback Notification Callback
     * @return RequestResult is cancelable if needed
     */
    protected <T> ObjectResult<ArrayList<T>> getList(final @NonNull Context context,
                                                             final String key,
                                                             final Class<T> clazz,
                                                             final ObjectResultCallback<ArrayList<T>> callback) {

        ExecutorService ex = Executors.newSingleThreadExecutor();
        final ObjectResult<ArrayList<T>> request = new ObjectResult<>(callback, handler, ex);
        ex.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    final String url = API_USER_PREF + "/" + key;
                    String methodIdentifier = "UserPreference.get";

                    final Result<ArrayList<T>> result = FlyAway.get(
                            context,
                            url,
                            null,
                            methodIdentifier,
                            null);

                    if (result.getStatus() == RequestStatus.COMPLETED) {
                        String response = result.getResultAsString();
                        try {
                            // A body that is not a JSON array, for example a single value stored
                            // by putString, fails with InvalidJsonFormatException.
                            JSONArray jsonArray = new JSONArray(response);
                            ArrayList<T> items = new ArrayList<T>();
                            for(int i = 0; i < jsonArray.length(); i++) {
                                // Because of erasure this cast checks nothing at runtime, so
                                // elements keep the type the JSON parser produced, except numbers:
                                // a whole number such as 3 arrives as an Integer, so numbers are
                                // turned into the Long or Double that clazz asks for.
                                Object item = jsonArray.get(i);
                                if (item instanceof Number && clazz == Long.class) item = ((Number) item).longValue();
                                if (item instanceof Number && clazz == Double.class) item = ((Number) item).doubleValue();
                                items.add((T) item);
                            }
                            request.setSuccess(items);
                        } catch (JSONException | ClassCastException e) {
                            request.setFailed(new InvalidJsonFormatException());
                        }
                    } else if(result.getStatus() == RequestStatus.NOT_FOUND) {
                        // A missing key reads as an empty list, never as null.
                        request.setSuccess(new ArrayList<T>());
                    } else {
                        request.setResult(result);
                    }

                } catch (CyrizoException e) {
                    request.setFailed(e);
                }
            }
        });

        return request;
    }

    /**
     * Simple put multiple request... ONLY to be used to store simple primitive types ONLY.
     *
     * @param key                   Key to be saved
     * @param values                 Values to be saved
     * @param callback           Notification callback to handle the response
     * @return RequestResult to wrap your callback and keep request state
     */
    protected <T> BasicResult putInternalArrayList(String key, ArrayList<T> values,  BasicResultCallback callback) {
        // Elements go in as they are, so a list of Boolean, String or a boxed number becomes an
        // array of JSON literals. An empty list is stored as "[]".
        JSONArray jsonArray = new JSONArray();
        // Retrieving values and storing them in the JSON array
        for (T value : values)
            jsonArray.put(value);
        // A JSONArray argument selects the array overload of update, which sends the array as a
        // JSON string rather than as a plain-text RequestBody.
        return update(context, key, jsonArray, callback);
    }

    /**
     * Stores a single value; tries PUT, then POST on the key, then POST on the root.
     *
     * @param context Application context
     * @param key                   Key to be saved
     * @param value                 Value to be saved
     * @param callback           Notification callback to handle the response
     * @return RequestResult to wrap your callback and keep request state
     */
    protected BasicResult update(final @NonNull Context context,
                                 final String key,
                                 final RequestBody value,
                                final BasicResultCallback callback) {

        // Same per-call executor pattern as the getters. The callback learns of the outcome only
        // through the result object.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, ex);

        ex.execute(new Runnable() {
            @Override
            public void run() {
                final String methodIdentifier = "UserPreference.update";
                final String url = API_USER_PREF + "/" + key;
                try {

                    final Result result = FlyAway.put(
                            context,
                            url,
                            value,
                            null,
                            methodIdentifier,
                            null);

                    // Only NOT_FOUND starts the fallback chain of PUT on the key, then POST on the
                    // key, then POST on the root. Any other status, success or error, is reported
                    // straight from the PUT.
                    if (result.getStatus() == RequestStatus.NOT_FOUND) {
                        final Result postResult = FlyAway.post(
                                context,
                                url,
                                value,
                                null,
                                methodIdentifier,
                                null);

                        // The key URL was also NOT_FOUND, so a last attempt is made against the
                        // root URL.
                        if (postResult.getStatus() == RequestStatus.NOT_FOUND) {
                            // We are going to store the value's text under the key, in a new
                            // object under "data", as the JSONArray overload does
                            JSONObject rootObject = new JSONObject();
                            try {
                                Buffer text = new Buffer();
                                value.writeTo(text);
                                rootObject.put("data", new JSONObject().put(key, text.readUtf8()));
                            } catch (JSONException | IOException ignored) {
                            }

                            final Result rootResult = FlyAway.post(
                                    context,
                                    API_USER_PREF,
                                    rootObject.toString(),
                                    null,
                                    methodIdentifier,
                                    null);

                            // The root attempt's status is reported whatever it is, with no
                            // further fallback.
                            request.setResult(rootResult);
                        } else {
                            request.setResult(postResult);
                        }
                    } else {
                        request.setResult(result);
                    }

                } catch (CyrizoException e) {
                    request.setFailed(e);
                }

            }
        });

        return request;
    }

    /**
     * Simple put multiple request... ONLY to be used to store simple primitive types ONLY.
     *
     * @param context Application context
     * @param key                   Key to be saved
     * @param value                 Value to be saved
     * @param callback           Notification callback to handle the response
     * @return RequestResult to wrap your callback and keep request state
     */
    protected BasicResult update(final @NonNull Context context,
                                 final String key,
                                 final JSONArray value,
                                final BasicResultCallback callback) {

        ExecutorService ex = Executors.newSingleThreadExecutor();
        final BasicResult request = new BasicResult(callback, handler, ex);

        ex.execute(new Runnable() {
            @Override
            public void run() {
                // Runs the synchronous update on the executor thread and forwards its Result,
                // including a wrapped exception.
                request.setResult(update(key, value));
            }
        });

        return request;
    }

    /**
     * Simple put multiple request... ONLY to be used to store simple primitive types ONLY.
     *
     * WE ARE EXPECTING THIS METHOD TO BE RUN ON A BACKGROUND THREAD
     *
     * @param key       Key to be saved
     * @param value     Value to be saved
     * @return Result of the request
     */
    protected Result update(final String key, final JSONArray value) {
        // Blocks on up to three network requests in sequence, so it must run on a worker thread
        // such as the executor in the asynchronous overload.
        final String methodIdentifier = "UserPreference.update";
        final String url = API_USER_PREF + "/" + key;
        try {

            final Result result = FlyAway.put(
                    context,
                    url,
                    value.toString(),
                    null,
                    methodIdentifier,
                    null);

            // Same fallback order as the RequestBody overload, but the array is sent as its JSON
            // string on every attempt.
            if (result.getStatus() == RequestStatus.NOT_FOUND) {
                final Result postResult = FlyAway.post(
                        context,
                        url,
                        value.toString(),
                        null,
                        methodIdentifier,
                        null);

                // A third attempt posts to the root with the array nested under the key inside
                // "data". For key "tags" and values [true,false] the body is
                // {"data":{"tags":[true,false]}}.
                if (postResult.getStatus() == RequestStatus.NOT_FOUND) {
                    // We are going to store the value into new object under "data"
                    JSONObject rootObject = new JSONObject();
                    try {
                        JSONObject keyObject = new JSONObject();
                        // If key is null, JSONObject.put throws before "data" is set. The
                        // exception is ignored and "{}" is posted to the root.
                        keyObject.put(key, value);

                        rootObject.put("data", keyObject);
                    } catch (JSONException ignored) {
                    }

                    return FlyAway.post(
                            context,
                            API_USER_PREF,
                            rootObject.toString(),
                            null,
                            methodIdentifier,
                            null);
                } else {
                    return postResult;
                }
            } else {
                return result;
            }

        } catch (CyrizoException e) {
            // Failures are wrapped in a Result rather than thrown, so the asynchronous overload
            // always has a Result to pass to setResult.
            return new Result(e, "");
        }
    }

    protected Handler getHandler() {
        return this.handler;
    }

    public Context getContext() {
        return context;
    }

}
