/*
 * Runs a foreground service between a locked boot and the first user unlock, checking the portal
 * for commands using only data kept in device-protected storage. The nested receiver sets the
 * static awaiting-unlock flag and starts the service. onCreate fills the static handles that the
 * static reset, wipe and token helpers use, so those helpers depend on a service instance having
 * been created first. onStartCommand either stops at once if the user is already unlocked, or
 * registers a receiver for unlock and reset broadcasts and starts a polling thread; the unlock
 * broadcast tears both down. savePasswordToken, called while unlocked, writes the preferences that
 * the thread and getToken read later.
 */
package com.pelvatix.mdm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;

import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.JSONWebServices.Models.DeviceCommandIssued;
import com.pelvatix.common.JSONWebServices.Utilities.Encryption;
import com.pelvatix.common.RemoteCommand;
import com.pelvatix.common.RovaWebServiceCalls;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * The service is started by {@link LockedBootCompletedReceiver} and is
 * stopped right after the user unlocks the device for the first time after
 * boot. While it runs, it polls the portal for passcode-reset and wipe
 * commands.
 */
@TargetApi(Build.VERSION_CODES.O)
public class LockedBootService extends Service {

    /**
     * Static so the boot receiver can set it before the service exists and isAwaitingUnlock can
     * report it; set true on locked boot and false on unlock.
     */
    private static boolean awaitingUnlock;
    /**
     * Static handles assigned in onCreate; resetPassword, wipeDevice and getToken dereference
     * them, so calling those before any service instance exists throws NullPointerException.
     */
    private static DevicePolicyManager devicePolicyManager;
    private static NotificationManager notificationManager;
    private static Context appContext;

    /**
     * Assigned only on the locked path of onStartCommand; the unlock handler interrupts it to end
     * whichever sleep it is in.
     */
    private Thread pollingThread = null;
    /**
     * Loop condition of the polling thread, set once the unlock broadcast has been handled.
     */
    private boolean unlocked = false;



    /**
     * Forwards the boot action to the service and starts it as a foreground service, which
     * showForegroundNotification satisfies by calling startForeground.
     */
    public static class LockedBootCompletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BootCompletedReceiver", "onReceive: " + intent.toString());
            // Set before the service starts, so isAwaitingUnlock reports true as soon as the
            // broadcast is handled.
            awaitingUnlock = true;
            Intent startIntent = new Intent(context, LockedBootService.class);
            startIntent.setAction(intent.getAction());
            context.startForegroundService(startIntent);
        }
    }

    /**
     * Registered only on the locked path of onStartCommand, not exported, so it gets the system
     * unlock broadcast and the reset action sent from within this app.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("LockedBootService", "onReceive: " + intent.toString());
            if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                cancelNotifications();
                // The receiver removes itself here, so unlock handling runs once before the
                // service stops.
                unregisterReceiver(unlockReceiver);
                stopSelf();
                awaitingUnlock = false;
                // Any exception from the interrupt is swallowed so that unlocked is still set
                // afterwards.
                try {
                    if (pollingThread != null) {
                        pollingThread.interrupt();
                    }
                } catch (Exception ex) {
                }
                unlocked = true;
            } else if ("com.pelvatix.mdm.RESET_PASSWORD".equals(intent.getAction())) {
                // The new password is read from the "key" string extra and passed straight to
                // resetPassword.
                Bundle bundle = intent.getExtras();
                resetPassword(bundle.getString("key"));
            }
        }
    };

    /**
     * Reads the portal id written by savePasswordToken from device-protected storage, so it works
     * before first unlock; it Base64-decodes the stored value and returns null if none was saved.
     * The value is the device UUID, which getToken also uses as the reset-token bytes.
     */
    public static String getPortalId(Context context) {
        Context deviceProtectedContext = context.createDeviceProtectedStorageContext();
        SharedPreferences prefs = deviceProtectedContext.getSharedPreferences(
                "password-token", Context.MODE_PRIVATE);

        String encodedToken = prefs.getString("portal_id", null);
        String token = null;
        if (encodedToken != null) {
            byte[] base64Token = Base64.getDecoder().decode(encodedToken.getBytes(StandardCharsets.UTF_8));
            token = new String(base64Token);
        }
        return token;
    }

    /**
     * Keeps in device-protected storage what the poller needs before the first unlock: the key
     * (encrypted with the Android ID), the device UUID and the server. The device UUID is also
     * armed as the passcode-reset token, which needs device or profile owner. Call it whenever
     * the encryption key is stored.
     */
    public static void savePasswordToken(Context context) {
        String uuid = MdmRuntime.getDatabase().getDeviceUuid();
        // The Android ID is the second argument here; the polling thread passes the same value to
        // Encryption.decodeResponse to recover the key.
        String key = Encryption.encodeRequest(MdmRuntime.getSettings().EncryptionKey.getValue(),
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Token and portal id are stored as Base64 of their UTF-8 bytes, the server list as is;
        // apply writes asynchronously.
        context.createDeviceProtectedStorageContext().getSharedPreferences("password-token", Context.MODE_PRIVATE).edit()
                .putString("token", Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)))
                .putString("portal_id", Base64.getEncoder().encodeToString(uuid.getBytes(StandardCharsets.UTF_8)))
                .putString("portal_url", MdmRuntime.getSettings().RovaPortalServerList.getValue())
                .apply();
        try {
            // These UUID bytes must match what getToken rebuilds from portal_id, or
            // resetPasswordWithToken will not accept the token.
            context.getSystemService(DevicePolicyManager.class).setResetPasswordToken(
                    DeviceAdminReceiver.getComponentName(context), uuid.getBytes());
        } catch (SecurityException e) {
            Log.i("LockedBootService", "No reset token without device or profile owner");
        }
    }

    /**
     * Reset the password.
     */
    public static void resetPassword(String newPassword) {
        // Null when no portal id is stored or the system reports the token inactive; either way
        // the reset is skipped and reported as failed.
        byte[] token = getToken();
        boolean success = false;
        if (token != null) {
            ComponentName admin = DeviceAdminReceiver.getComponentName(appContext);
            // The final 0 passes no reset flags.
            success = devicePolicyManager.resetPasswordWithToken(admin, newPassword, token, 0);
        } else {
            Log.e("LockedBootService", "Cannot reset password without token");
        }

        // Posted as notification id 2 on the channel from createResetChannel; cancelNotifications
        // removes it on unlock.
        Notification.Builder notification = new Notification.Builder(appContext)
                .setContentTitle(appContext.getString(R.string.app_name))
                .setSmallIcon(R.drawable.check)
                .setChannelId("reset-password-notification");
        if (success) {
            notification.setContentText(appContext.getString(R.string.reset_password_with_token_succeed, newPassword));
            // On success the new password stays visible in an ongoing notification until the
            // unlock handler cancels it.
            notification.setOngoing(true);
        } else {
            notification.setContentText(appContext.getString(R.string.reset_password_with_token_failed));
        }
        notificationManager.notify(
                2,
                notification.build());
    }

    /**
     * Called at the start of every onStartCommand; creating a channel whose id already exists only
     * updates its name.
     */
    private void createResetChannel() {
        NotificationChannel channel = new NotificationChannel("reset-password-notification",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Ids 1 and 2 are cleared here; the foreground notification with id 3 belongs to
     * startForeground.
     */
    private void cancelNotifications() {
        notificationManager.cancel(1);
        notificationManager.cancel(2);
    }

    public static void wipeDevice() {
        // WIPE_RESET_PROTECTION_DATA also erases factory reset protection data during the wipe.
        devicePolicyManager.wipeData(DevicePolicyManager.WIPE_RESET_PROTECTION_DATA);
    }

    /**
     * Uses the portal id because savePasswordToken registered the device UUID as the reset token.
     */
    private static byte[] getToken() {
        String tokenString = getPortalId(appContext);
        if (tokenString == null) {
            return null;
        }

        // Encoded with the default charset, the same way savePasswordToken encoded the UUID it
        // registered.
        byte[] token = tokenString.getBytes();

        if (!devicePolicyManager.isResetPasswordTokenActive(
                DeviceAdminReceiver.getComponentName(appContext))) {
            Log.i("LockedBootService", "Token exists but is not activated.");
            return null;
        }
        return token;
    }

    /**
     * Returns whether we are waiting for the first user unlock.
     */
    public static boolean isAwaitingUnlock() {
        return awaitingUnlock;
    }

    private void showForegroundNotification() {
        Notification notification = new Notification.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.reset_password_foreground_notification))
                .setSmallIcon(R.drawable.check)
                .setChannelId("reset-password-notification")
                .build();
        // Id 3; the early-exit path of onStartCommand cancels it explicitly.
        startForeground(3, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        devicePolicyManager = getSystemService(DevicePolicyManager.class);
        notificationManager = getSystemService(NotificationManager.class);
        // The service itself becomes the static context used by the static helpers.
        appContext = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The channel must exist before the foreground notification that names it is posted.
        createResetChannel();

        showForegroundNotification();

        UserManager userManager = getSystemService(UserManager.class);
        // Covers a start after the user has already unlocked, when there is nothing to poll.
        if (userManager.isUserUnlocked()) {
            stopSelf();
            // Cancel the notification created when we started the service.
            notificationManager.cancel(3);
            // START_NOT_STICKY keeps the system from restarting the service after this stop.
            return START_NOT_STICKY;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_UNLOCKED);
        intentFilter.addAction("com.pelvatix.mdm.RESET_PASSWORD");
        registerReceiver(unlockReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);




        // Each pass sleeps 10 s, checks in, then sleeps 900000 ms, so check-ins run about 15 min
        // 10 s apart, the first 10 s after start; an interrupt in either sleep ends the thread.
        pollingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!unlocked) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // This local shadows the static field, read through the instance.
                    Context appContext = LockedBootService.this.appContext;
                    String tokenString = null;
                    String portalIdString = null;
                    String portalIdDecoded = null;
                    String portalUrlString = null;


                    Context deviceProtectedContext = appContext.createDeviceProtectedStorageContext();
                    SharedPreferences prefs = deviceProtectedContext.getSharedPreferences(
                            "password-token", Context.MODE_PRIVATE);

                    tokenString = prefs.getString("token", null);
                    portalIdString = prefs.getString("portal_id", null);
                    // Until savePasswordToken has stored both values, the pass skips the check-in
                    // and just sleeps again.
                    if (tokenString != null && portalIdString != null) {
                        byte[] base64Bytes = Base64.getDecoder().decode(tokenString.getBytes(StandardCharsets.UTF_8));
                        tokenString = new String(base64Bytes);

                        // Reverses savePasswordToken: Base64-decode, then decrypt with the Android
                        // ID to get the key back.
                        tokenString = Encryption.decodeResponse(
                                tokenString,
                                Settings.Secure.getString(LockedBootService.this.appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
                        byte[] base64Bytes2 = Base64.getDecoder().decode(portalIdString.getBytes(StandardCharsets.UTF_8));
                        portalIdDecoded = new String(base64Bytes2);

                        portalUrlString = prefs.getString("portal_url", null);

                        try {
                            RovaClientController rovaController = new RovaClientController(portalUrlString);
                            // The decrypted key and the device UUID identify the device to the
                            // stored server.
                            List<DeviceCommandIssued> commands = RovaWebServiceCalls.checkInForCommands(rovaController, tokenString, portalIdDecoded);
                            if (!commands.isEmpty()) {
                                for (DeviceCommandIssued command : commands) {
                                    try {
                                        RemoteCommand remoteCommand = new RemoteCommand();
                                        remoteCommand.message = command.CommandGUID.toString();
                                        remoteCommand.type = command.DeviceCommandsID;
                                        remoteCommand.payload = command.CommandParameter;

                                        // Only passcode-reset and erase commands act here; the
                                        // payload of a reset command is the new password, and
                                        // other types are ignored.
                                        if (remoteCommand.type == RemoteCommand.CommandType.RequestPasscodeReset) {
                                            resetPassword(remoteCommand.payload);
                                        }

                                        if (remoteCommand.type == RemoteCommand.CommandType.EraseDevice) {
                                            wipeDevice();
                                        }

                                    } catch (Exception ex) {
                                        // A failing command is logged and the loop moves on to the
                                        // next one.
                                        Log.e("LockedBootService", "Command " + command.CommandGUID, ex);
                                    }
                                }

                            }
                        } catch (Exception ex) {
                            // A failed check-in is logged and retried on the next pass.
                            Log.e("LockedBootService", "Check-in", ex);
                        }
                    }


                    try {
                        Thread.sleep(900000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        pollingThread.start();

        // START_REDELIVER_INTENT has the system restart the service with the same intent if its
        // process is killed, so polling resumes.
        return START_REDELIVER_INTENT;
    }
}
