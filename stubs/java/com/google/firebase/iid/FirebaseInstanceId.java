// Stand-in for Firebase's (old) instance id API (Firebase can't be reached here): the token is made
// on the device, once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final String token = id + ":" + UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId();
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Task.forResult(new InstanceIdResult() {
            @Override public String getId() { return id; }
            @Override public String getToken() { return token; }
        });
    }
}
