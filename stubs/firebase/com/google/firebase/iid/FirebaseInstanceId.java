// Stand-in for Firebase's FirebaseInstanceId (push registration), which can't be had here.
// The token is a random id made once and kept for the life of the process (one install
// under Robolectric).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, while Firebase may give null before registration.
     */
    public String getToken() {
        return token;
    }
}
