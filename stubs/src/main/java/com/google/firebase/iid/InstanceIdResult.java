// Stand-in for Firebase's InstanceIdResult (firebase-iid), whose served build needs Google's servers for a token:
// the device token that FirebaseInstanceId made.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() { return token; }
}
