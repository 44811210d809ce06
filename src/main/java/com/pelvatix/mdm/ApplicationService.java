/*
 * Runs as a started service that maps each incoming action to one of three paths. START and
 * ACTION_AM_INIT schedule a repeating compliance alarm and register an ANDROID_ID observer and a
 * package receiver. ACTION_COMPLIANCE runs a compliance sync and background tasks on a worker
 * thread. The cleanup actions undo the parts of the enrollment chosen by boolean extras, then stop
 * the service. The alarm delivers ACTION_COMPLIANCE back into onStartCommand, and the three fields
 * record what start() set up, so repeat starts don't register twice and onDestroy releases only
 * that.
 */
package com.pelvatix.mdm;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.BackgroundTasks;
import com.pelvatix.common.Compliance.SyncMode;
import com.pelvatix.common.Logger.LogLevel;

/**
 * The app's background service: it runs the actions the app and its receivers send it.
 */
public class ApplicationService extends Service {
    private static final String logTag = "ApplicationService";

    // The senders put these boolean extras under the literal keys.
    public static final String EXTRA_CANCEL_ALARM = "ApplicationService.EXTRA_CANCEL_ALARM";
    public static final String EXTRA_DELETE_DATABASE = "ApplicationService.EXTRA_DELETE_DATABASE";
    public static final String EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER = "ApplicationService.EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER";

    /**
     * Actions that share a case in onStartCommand behave the same; any other action string does
     * nothing and the service stays sticky.
     */
    public static class Actions {
        public static final String START = "com.pelvatix.mdm.ApplicationService.START";
        public static final String CLEANUP = "com.pelvatix.mdm.ApplicationService.CLEANUP";
        public static final String RESET = "com.pelvatix.mdm.ApplicationService.RESET";
        public static final String ACTION_COMPLIANCE = "com.pelvatix.mdm.ApplicationService.ACTION_COMPLIANCE";
        public static final String ACTION_AM_INIT = "com.pelvatix.mdm.ApplicationService.ACTION_AM_INIT";
        public static final String ACTION_DISABLE_RECEIVERS_AND_SERVICE = "com.pelvatix.mdm.ApplicationService.ACTION_DISABLE_RECEIVERS_AND_SERVICE";
    }

    /**
     * Kept per service instance, so a recreated service schedules again; AlarmManager replaces an
     * earlier alarm whose PendingIntent matches.
     */
    private boolean alarmScheduled = false;
    private AndroidIdObserver androidIdObserver;
    private ApplicationServiceManager packageReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Initialized first because every branch below, including the catch's logging, goes
        // through MdmRuntime.
        MdmRuntime.initialize(this);
        // The system's restart of the service, and the boot and admin-service starts, carry no action.
        String action = intent == null || intent.getAction() == null ? Actions.START : intent.getAction();
        try {
            switch (action) {
                case Actions.START:
                case Actions.ACTION_AM_INIT:
                    start();
                    break;
                case Actions.ACTION_COMPLIANCE:
                    // Only after enrollment has finished; before that an alarm firing does
                    // nothing.
                    if (MdmRuntime.getSettings().HasInitialized.getValue()) {
                        // onStartCommand runs on the main thread, so the sync gets its own thread;
                        // its exceptions are caught inside it because the outer catch has already
                        // ended by the time the thread runs.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    MdmRuntime.getCompliance().sync(SyncMode.SilentExceptRequiredItems);
                                    BackgroundTasks.run(false);
                                } catch (Exception e) {
                                    MdmRuntime.getLogger().log(logTag, LogLevel.Error, "compliance sync", e);
                                }
                            }
                        }.start();
                    }
                    break;
                case Actions.CLEANUP:
                case Actions.RESET:
                case Actions.ACTION_DISABLE_RECEIVERS_AND_SERVICE:
                    // intent is never null here, because these actions can only come from a
                    // non-null intent's action.
                    cleanup(intent);
                    stopSelf();
                    // NOT_STICKY keeps the system from recreating the stopped service; every other
                    // path returns STICKY, and such a recreation arrives with a null intent, which
                    // runs as START.
                    return START_NOT_STICKY;
            }
        } catch (Exception e) {
            MdmRuntime.getLogger().log(logTag, LogLevel.Error, "onStartCommand " + action, e);
        }
        return START_STICKY;
    }

    /**
     * Schedules the periodic sync and registers what listens while the app runs.
     */
    private void start() {
        if (!alarmScheduled) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Counts elapsed time and wakes the device, so wall-clock changes don't shift it; the
            // first firing is fifteen minutes from now, then roughly every fifteen minutes.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    ApplicationServiceManager.createServicePendingIntent(Actions.ACTION_COMPLIANCE));
            alarmScheduled = true;
        }
        if (androidIdObserver == null) {
            // Its callbacks are posted on the main thread; notifyForDescendants is false, so only
            // the ANDROID_ID URI itself is watched.
            androidIdObserver = new AndroidIdObserver(new Handler(Looper.getMainLooper()), this);
            getContentResolver().registerContentObserver(android.provider.Settings.Secure.getUriFor(
                    android.provider.Settings.Secure.ANDROID_ID), false, androidIdObserver);
        }
        // From Android 8 other apps' package broadcasts reach only receivers registered at run time.
        if (packageReceiver == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            // Package broadcasts carry a package: data URI, and a filter that names no data scheme
            // would not match them.
            filter.addDataScheme("package");
            packageReceiver = new ApplicationServiceManager();
            registerReceiver(packageReceiver, filter);
        }
    }

    /**
     * Undoes the enrollment as far as the extras ask. No Wi-Fi receiver is part of this client, so
     * EXTRA_DISABLE_WIFI_RECEIVER has nothing to turn off.
     */
    private void cleanup(Intent intent) {
        // Each extra defaults to false, so an intent without extras stops the service and undoes
        // nothing.
        if (intent.getBooleanExtra(EXTRA_CANCEL_ALARM, false)) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(
                    ApplicationServiceManager.createServicePendingIntent(Actions.ACTION_COMPLIANCE));
            alarmScheduled = false;
        }
        if (intent.getBooleanExtra(EXTRA_DELETE_DATABASE, false)) {
            // The enrollment goes with the database: the device enrolls again from the start.
            MdmRuntime.getDatabaseHelper().close();
            // The file is deleted after the helper is closed, so its open connection is released
            // first.
            deleteDatabase(MdmRuntime.getDatabaseHelper().getDatabaseName());
            // With HasInitialized false, InstallManager.startInstall runs the install again and
            // compliance syncs are skipped until it completes.
            MdmRuntime.getSettings().HasInitialized.setValue(false);
            MdmRuntime.getSettings().EncryptionKey.setValue("");
            MdmRuntime.getSettings().ApplicationInstallUUID.setValue("");
        }
        if (intent.getBooleanExtra(EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER, false)) {
            AndroidWorkPolicy.setComponentEnabled(this, DeviceAdminReceiver.getComponentName(this), false);
        }
    }

    @Override
    public void onDestroy() {
        // Only what start() registered is released; unregistering a receiver that was never
        // registered would throw.
        if (androidIdObserver != null) {
            getContentResolver().unregisterContentObserver(androidIdObserver);
        }
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
