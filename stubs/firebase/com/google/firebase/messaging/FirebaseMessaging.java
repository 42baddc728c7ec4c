/*
 * Unlike Firebase, which fetches tokens from its servers, this returns one random local token per
 * process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * Stand-in for Firebase's token service, which can't run here (it needs Google Play services and
 * Firebase's servers). It replaces the class of that name in the firebase-messaging AAR and
 * supplies a token made on this device, the same for the life of the process, as a completed task
 * of play-services-tasks.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder text = new StringBuilder("standin:");
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        token = text.toString();
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
