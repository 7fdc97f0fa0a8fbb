/*
 * Adapts a Firebase RemoteMessage to PushMessage. A null message gives a null sender and a new,
 * empty data map.
 */
package com.pelviza.dimensions.enterprise.fcm;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessageAdapter implements PushMessage {

    private RemoteMessage message;

    RemoteMessageAdapter(RemoteMessage message) {
        this.message = message;
    }

    /**
     * Leaves message null, so both getters take their fallback values.
     */
    private RemoteMessageAdapter() {}

    @Override
    public String getSender() {
        return this.message != null ? this.message.getFrom() : null;
    }

    @Override
    public Map<String, String> getData() {
        return this.message != null ? this.message.getData() : new HashMap<String, String>();
    }
}
