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
     * methods receive the same argument list.
     */
    void onStart(long requestId, T result, int responseCode, Context context, String userMessage);
    void onSuccess(long requestId, T result, int responseCode, Context context, String userMessage);
    void onError(long requestId, T result, int responseCode, Context context, String userMessage);
    void onCancel(long requestId, T result, int responseCode, Context context, String userMessage);
}
