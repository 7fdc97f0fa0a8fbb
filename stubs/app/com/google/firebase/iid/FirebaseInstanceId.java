/*
 * Stand-in for Firebase's token service (FirebaseInstanceId), which is Google's server and cannot
 * be reached here: it issues one token per sender id and hands the same token back for that sender
 * for the life of the process.
 */
package com.google.firebase.iid;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken(String senderId, String scope) {
        // Random UUIDs with no network call and no IOException, unlike the real, blocking
        // getToken.
        return tokens.computeIfAbsent(senderId + "/" + scope, key -> UUID.randomUUID().toString());
    }
}
