// Stand-in for Firebase's FirebaseInstanceId (firebase-iid), whose served build needs Google's servers for a
// token: makes a random token on the device, keeps it in the app's SharedPreferences so it stays the same,
// and completes the Task with it. It is this device's own token, not one issued by Google.
package com.google.firebase.iid;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        final Application app;
        try {
            // The running app, as the real one finds it through FirebaseApp.
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        if (app == null) {
            return Tasks.forException(new IllegalStateException("No running application"));
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = "device:" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        // The Task is already complete when returned, where the real one may complete later on a
        // background thread.
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
