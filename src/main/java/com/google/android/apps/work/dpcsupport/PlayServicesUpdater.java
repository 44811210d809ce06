package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.EnsureCallback.EnsureErrorCode;

import java.util.concurrent.TimeUnit;

/**
 * Class responsible for retrying updates to Play Services until they've
 * succeeded, or a set timeout is reached.
 */
class PlayServicesUpdater {
    /**
     * The posted failure fires 20 hours after start, and retries are 10 seconds apart. Retries are
     * scheduled only while within 2 minutes of start.
     */
    @VisibleForTesting
    static final long updateTimeoutMillis = TimeUnit.MILLISECONDS.convert(
            20,
            TimeUnit.HOURS);

    @VisibleForTesting
    static final long updateWindowMillis = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

    @VisibleForTesting
    static final long retryIntervalMillis = TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    private final Context context;
    private final Handler handler;
    private EnsureCallback callback;
    /**
     * Uptime at start plus updateWindowMillis. An error after this point fails instead of
     * retrying.
     */
    private long deadline;
    /**
     * Ensures success or failure is reported at most once, so a late timeout or a late installer
     * callback is ignored.
     */
    private boolean finished = false;

    /**
     * Creates a new {@code PlayServicesUpdater}
     * @param context The {@code Context} in which this instance is running.
     * @param handler The {@code Handler} to run the ensure callback on.
     */
    PlayServicesUpdater(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Schedules a timeout which is invoked if the process of retrying the update operation
     * takes too long.
     */
    private void scheduleTimeout() {
        // uptimeMillis is the clock Handler.postDelayed uses, so time spent in deep sleep counts
        // toward neither.
        deadline = SystemClock.uptimeMillis() + updateWindowMillis;
        // This runnable is never removed. It still fires after success, but finished makes it a
        // no-op.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                failUpdate(EnsureErrorCode.PLAY_SERVICES_UPDATE_TIMEOUT);
            }
        }, updateTimeoutMillis);
    }

    /**
     * Fails the update operation.
     * @param errorCode The {@code EnsureErrorCode} for the failure.
     */
    private void failUpdate(EnsureErrorCode errorCode) {
        if (finished) {
            return;
        }

        finished = true;

        callback.onError(errorCode);
    }

    /**
     * Succeeds the update operation.
     */
    private void succeedUpdate() {
        if (finished) {
            return;
        }

        Log.i("dpcsupport", "Play services successfully updated.");
        finished = true;

        callback.onSuccess();
    }

    /**
     * Handles an error in the update operation. If we haven't hit the timeout yet,
     * then update will be retried.
     * @param errorCode The {@code EnsureErrorCode} for the failure.
     */
    private void handleUpdateError(EnsureErrorCode errorCode) {
        if (finished) {
            return;
        }

        // For example, starting at uptime 0: an error at 119,000 ms schedules a retry at 129,000
        // ms, while an error after 120,000 ms fails with that error code.
        if (SystemClock.uptimeMillis() > deadline) {
            failUpdate(errorCode);
        } else {
            Log.i("dpcsupport", "Retrying Play Services update.");

            handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            attemptUpdate();
                        }
                    }, retryIntervalMillis);
        }
    }

    /**
     * Perform an update operation.
     */
    @WorkerThread
    private void attemptUpdate() {
        EnsureCallback updateCallback = new EnsureCallback() {
                    @Override
                    public void onSuccess() {
                        succeedUpdate();
                    }

                    @Override
                    public void onProgress(float progress) {
                        callback.onProgress(progress);
                    }

                    @Override
                    public void onError(EnsureErrorCode errorCode) {
                        handleUpdateError(errorCode);
                    }
                };

        // Each attempt, including every retry, uses a new installer.
        PlayServicesInstaller servicesInstaller = new PlayServicesInstaller(
                context, handler);
        servicesInstaller.install(updateCallback);
    }

    /**
     * Starts an update operation.
     * @param callback The {@code EnsureCallback} that is called when the operation succeeds
     * or fails.
     */
    @WorkerThread
    void startUpdate(EnsureCallback callback) {
        this.callback = callback;

        // The deadline is set before the first attempt, so the retry window is measured from the
        // start.
        scheduleTimeout();
        attemptUpdate();
    }
}
