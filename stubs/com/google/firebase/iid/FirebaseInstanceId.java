// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID). The served
// Firebase versions need Google Play services and no longer have FirebaseInstanceIdService, so this
// makes the token on the device and keeps it in the app's private preferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.android.gms.appid";
    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * One instance per running application (as FirebaseApp's default instance).
     */
    public static synchronized FirebaseInstanceId getInstance() {
        // The application comes from the running process, not from FirebaseApp. The real
        // getInstance throws IllegalStateException when no default FirebaseApp is initialized,
        // while here a missing application only makes getToken return null.
        Context app = currentApplication();
        if (instance == null || instance.context != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    /**
     * The token of this app install: made on the first call and kept until the app data is
     * cleared. Null while no application is running. A newly made token is announced to the app's
     * FirebaseInstanceIdService (INSTANCE_ID_EVENT), as the real library does.
     */
    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = randomString(8);
            }
            // The token is made on the device, while the real token comes from the FCM servers and
            // getToken returns null until that fetch ends.
            token = id + ":" + randomString(105);
            prefs.edit().putString("id", id).putString("token", token).commit();
            try {
                Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT");
                intent.setPackage(context.getPackageName());
                context.startService(intent);
            } catch (RuntimeException e) {
                // no service to tell
            }
        }
        return token;
    }

    /**
     * Deletes the instance id and its token. As in the real library a new one is made at once
     * and announced (INSTANCE_ID_EVENT), which is how a token refresh reaches the app.
     */
    public synchronized void deleteInstanceId() throws IOException {
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
            getToken();
        }
    }

    private static String randomString(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
