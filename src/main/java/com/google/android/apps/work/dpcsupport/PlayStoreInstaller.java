package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.EnsureCallback.EnsureErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs a Play Store APK through a package installer session. The install is silent only for
 * the device owner.
 */
class PlayStoreInstaller {
    private static final String ACTION_INSTALL_STATUS =
            "com.google.android.apps.work.dpcsupport.PLAY_STORE_INSTALL_STATUS";

    private final Context context;
    private final Handler handler;

    /**
     * Creates a {@code PlayStoreInstaller}.
     * @param context The {@code Context} in which this instance is running.
     * @param adminComponent The {@code ComponentName} of the admin app.
     * @param handler The {@code Handler} on whose thread the result is reported.
     */
    PlayStoreInstaller(Context context, ComponentName adminComponent, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Writes the APK into a new session and commits it. The stream is closed here.
     * @param playStoreStream The Play Store APK contents.
     * @param callback Receives onSuccess or onError once the installer reports its status.
     */
    void install(InputStream playStoreStream, EnsureCallback callback) {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.android.vending");

        int sessionId = -1;
        BroadcastReceiver statusReceiver = null;
        try {
            sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            try {
                OutputStream out = session.openWrite("com.android.vending", 0, -1);
                try {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = playStoreStream.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    session.fsync(out);
                } finally {
                    out.close();
                }

                statusReceiver = registerStatusReceiver(sessionId, callback);
                session.commit(createStatusSender(sessionId).getIntentSender());
            } finally {
                session.close();
            }
        } catch (IOException | RuntimeException e) {
            Log.e("dpcsupport", "Failed to install Play Store.", e);
            if (statusReceiver != null) {
                context.unregisterReceiver(statusReceiver);
            }
            if (sessionId != -1) {
                packageInstaller.abandonSession(sessionId);
            }
            callback.onError(EnsureErrorCode.PLAY_STORE_INSTALL_FAILED);
        } finally {
            try {
                playStoreStream.close();
            } catch (IOException e) {
                Log.w("dpcsupport", "Failed to close Play Store stream.", e);
            }
        }
    }

    private PendingIntent createStatusSender(int sessionId) {
        // The installer fills in the status extras, so the intent must be mutable from API 31.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        Intent intent = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, sessionId, intent, flags);
    }

    /**
     * Registers a receiver, run on handler's thread, for the one status of the session.
     */
    private BroadcastReceiver registerStatusReceiver(final int sessionId,
            final EnsureCallback callback) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) {
                    return;
                }
                context.unregisterReceiver(this);

                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Play Store installation failed, status " + status + ": "
                            + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    callback.onError(EnsureErrorCode.PLAY_STORE_INSTALL_FAILED);
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, null, handler,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, null, handler);
        }
        return receiver;
    }
}
