package com.pelviza.dimensions.enterprise.auth2;

import android.content.Context;

/**
 * Interface for listening to a request that goes to the server.
 *
 * The requesting code implements this interface in order to receive callbacks
 * after the initiated Http action.
 */
public interface HttpCallback<T> {
    /**
     * T is the result type, String or InputStream for the requests in this package. All four
     * methods receive the same argument list. The request's own thread gets onSuccess or onFailure
     * with the outcome; the main thread then gets onFinish after a success or onCancel after a
     * failure.
     */
    void onFailure(long requestId, T result, int responseCode, Context context, String baseUrl);
    void onSuccess(long requestId, T result, int responseCode, Context context, String baseUrl);
    void onFinish(long requestId, T result, int responseCode, Context context, String baseUrl);
    void onCancel(long requestId, T result, int responseCode, Context context, String baseUrl);
}
