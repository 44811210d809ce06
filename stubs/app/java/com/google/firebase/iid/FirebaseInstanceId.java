// A stand-in for the Firebase Cloud Messaging client's FirebaseInstanceId, which can't be had here
// (the real one needs Google Play services and Google's servers to issue a token). The token is
// made locally, kept in the app's shared preferences and handed to the app's messaging services.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * The instance for the running application; its state lives in the preferences, so a new
     * object per call sees the same token.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    /**
     * Returns the registration token, creating it on first use. A new token is passed to every
     * messaging service of the app through onNewToken.
     */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString(KEY_TOKEN, token).commit();

            Bundle extras = new Bundle();
            extras.putString("token", token);
            FirebaseMessagingService.dispatch(context, FirebaseMessagingService.ACTION_NEW_TOKEN, extras);
            return token;
        }
    }
}
