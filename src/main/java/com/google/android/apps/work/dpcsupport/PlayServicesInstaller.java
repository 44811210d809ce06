package com.google.android.apps.work.dpcsupport;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.EnsureCallback.EnsureErrorCode;

import java.util.HashSet;
import java.util.Set;

/**
 * Has the Play Store update Play Services, and follows the Play Store's package installer session
 * for it until it finishes. Reports exactly one onSuccess or onError.
 */
class PlayServicesInstaller {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final Handler handler;
    private final PackageInstaller packageInstaller;
    /** Ids of the installer sessions that install Play Services. */
    private final Set<Integer> playServicesSessions = new HashSet<>();
    private EnsureCallback callback;
    private boolean finished = false;

    private final PackageInstaller.SessionCallback sessionCallback =
            new PackageInstaller.SessionCallback() {
                @Override
                public void onCreated(int sessionId) {
                    isPlayServicesSession(sessionId);
                }

                @Override
                public void onBadgingChanged(int sessionId) {}

                @Override
                public void onActiveChanged(int sessionId, boolean active) {}

                @Override
                public void onProgressChanged(int sessionId, float progress) {
                    if (!finished && isPlayServicesSession(sessionId)) {
                        callback.onProgress(progress);
                    }
                }

                @Override
                public void onFinished(int sessionId, boolean success) {
                    if (playServicesSessions.contains(sessionId)) {
                        finishInstall(success);
                    }
                }
            };

    /**
     * Creates a {@code PlayServicesInstaller}.
     * @param context The {@code Context} in which this instance is running.
     * @param handler The {@code Handler} on whose thread the session events and the callback run.
     */
    PlayServicesInstaller(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    /**
     * Remembers the session if it installs Play Services. A session must be seen while it is open,
     * because a finished session can no longer be looked up.
     */
    private boolean isPlayServicesSession(int sessionId) {
        if (playServicesSessions.contains(sessionId)) {
            return true;
        }
        PackageInstaller.SessionInfo info = packageInstaller.getSessionInfo(sessionId);
        if (info != null && PLAY_SERVICES_PACKAGE.equals(info.getAppPackageName())) {
            playServicesSessions.add(sessionId);
            return true;
        }
        return false;
    }

    private void finishInstall(boolean success) {
        if (finished) {
            return;
        }
        finished = true;
        packageInstaller.unregisterSessionCallback(sessionCallback);

        try {
            if (success && new PlayVersionChecker(context).isPlayServicesUpToDate()) {
                callback.onSuccess();
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Services not found after install.", e);
        }
        Log.e("dpcsupport", "Play Services install did not reach the required version.");
        callback.onError(EnsureErrorCode.PLAY_SERVICES_INSTALL_FAILED);
    }

    /**
     * Starts the update.
     * @param callback The {@code EnsureCallback} that receives progress and the result.
     */
    @WorkerThread
    void install(EnsureCallback callback) {
        this.callback = callback;

        // An earlier attempt may already have brought Play Services up to date.
        try {
            if (new PlayVersionChecker(context).isPlayServicesUpToDate()) {
                finished = true;
                callback.onSuccess();
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play Services not found.", e);
            finished = true;
            callback.onError(EnsureErrorCode.PLAY_SERVICES_NOT_FOUND);
            return;
        }

        packageInstaller.registerSessionCallback(sessionCallback, handler);
        for (PackageInstaller.SessionInfo info : packageInstaller.getAllSessions()) {
            isPlayServicesSession(info.getSessionId());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE))
                .setPackage("com.android.vending")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            Log.i("dpcsupport", "Asked the Play Store to update Play Services.");
        } catch (ActivityNotFoundException e) {
            Log.e("dpcsupport", "Play Store cannot update Play Services.", e);
            finished = true;
            packageInstaller.unregisterSessionCallback(sessionCallback);
            callback.onError(EnsureErrorCode.PLAY_SERVICES_INSTALL_FAILED);
        }
    }
}
