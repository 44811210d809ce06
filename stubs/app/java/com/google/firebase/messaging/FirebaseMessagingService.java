// A stand-in for the Firebase Cloud Messaging client's FirebaseMessagingService, which can't be
// had here. As with the real one, the app's subclass is declared in the manifest with the action
// com.google.firebase.MESSAGING_EVENT and is started with an intent: a new token arrives with the
// action com.google.firebase.messaging.NEW_TOKEN and a "token" extra, a message arrives with the
// MESSAGING_EVENT action and its data as extras. Callbacks run on a background thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Pushes a message to the app's messaging services, as the messaging servers would.
     */
    public static void deliver(Context context, RemoteMessage remoteMessage) {
        dispatch(context, ACTION_MESSAGING_EVENT, remoteMessage.bundle);
    }

    /**
     * Starts every service of the app that handles MESSAGING_EVENT with the given action and extras.
     */
    public static void dispatch(Context context, String action, Bundle extras) {
        Intent query = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0)) {
            Intent intent = new Intent(action)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                    .putExtras(extras);
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(() -> {
            String action = intent.getAction();
            if (ACTION_NEW_TOKEN.equals(action)) {
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_MESSAGING_EVENT.equals(action)) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
