package com.pelviza.dimensions.enterprise.auth2;

import okhttp3.WebSocketListener;

/**
 * WebSocketListener subclass for identifying the reason for web socket closure
 *
 */
public abstract class WebSocketCloseCodes extends WebSocketListener {

    /**
     * The WebSocket close status codes. These are defined by RFC6455.
     *
     */
    // Normal closure; the connection successfully completed whatever purpose for which it was created.
    public static final int CLOSE_NORMAL = 1000;
    // Connection is being terminated because the endpoint received data of type it cannot accept. For example an "SocketEndpoint" that understands only text data may send this if it receives a byte message
    public static final int CLOSE_UNSUPPORTED_DATA = 1003;
    // Connection is being terminated because the endpoint received a message which violates its policy. This is a generic status code that can be returned when there is no more suitable status code (e.g. 1003 or 1009) or if there is a need to hide specific details about the policy.
    public static final int CLOSE_POLICY_VIOLATION = 1008;
}
