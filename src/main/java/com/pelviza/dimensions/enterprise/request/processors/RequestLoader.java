/*
 * Contract for starting a request whose result of type T reaches an HttpCallback;
 * ImageRequestProcessor supplies an InputStream and TextRequestProcessor a String.
 */
package com.pelviza.dimensions.enterprise.request.processors;

import android.content.Context;

import com.pelviza.dimensions.enterprise.auth2.HttpCallback;
import com.pelviza.dimensions.enterprise.auth2.HttpRequest;

import java.util.Map;

import okhttp3.RequestBody;

public interface RequestLoader<T> {

    void load(Context context, long requestId, HttpCallback<T> listener, String requestUrl, HttpRequest.HttpMethod httpMethod, Map<String, String> headers, RequestBody body);
}
