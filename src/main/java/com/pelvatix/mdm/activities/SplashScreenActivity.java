/*
 * Shows the start-up splash and decides which screen follows. As device owner, onCreate may end
 * the process and schedule its own relaunch by alarm until a Firebase token exists or setup is
 * flagged, and until ownership is confirmed. Otherwise it shows the layout and runs
 * initializeAndCheckPermissions. That method either enables components, initializes MdmRuntime and
 * starts the service before scheduling ensurePermissionsThenLaunch after splashDelay, or requests
 * cleanup and closes. launchNextScreen then opens the home screen under a matching app lock,
 * MainActivity, or DeviceInstallActivity after loading setup values; hostActivity and splashDelay
 * are shared with the touch and permission callbacks.
 */
package com.pelvatix.mdm.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.BackgroundTasks;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.Logger;
import com.pelvatix.mdm.ApplicationService;
import com.pelvatix.mdm.ApplicationServiceManager;
import com.pelvatix.mdm.DebugHelper;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;
import com.pelvatix.mdm.provisioning.DeviceOwnershipChecks;

import java.util.List;
import java.util.Map;

/**
 * Allow the user to see the application splash screen while the application
 * initializes/loads resources
 */
public class SplashScreenActivity extends Activity {
    /**
     * Tag for most log messages here; the preference-key dump in onCreate uses its own tag.
     */
    private static String logTag = "SplashScreenActivity";

    /**
     * Assigned to this at the start of onCreate; the delayed runnables and launchNextScreen use it
     * to start activities and set results, so it must be set before initializeAndCheckPermissions
     * runs.
     */
    private SplashScreenActivity hostActivity;
    // Splash screen timer in milliseconds
    private int splashDelay = 5000;

    // Start the next activity
    private void launchNextScreen() {
        if (MdmRuntime.getSettings() == null)
            Log.e(logTag, "Settings not ready");
        // Check for application settings.
        // If we have user settings, then we expect the application
        // to work; push it to main activity; otherwise go to install
        // activity.
        if (MdmRuntime.getSettings().HasInitialized.getValue() == true) {
            // Initialized devices start background tasks on a separate thread so this launch does
            // not wait on them, then choose the next screen from the stored app lock.
            try {
                (new Thread() {
                    @Override
                    public void run() {
                        BackgroundTasks.run(true);
                    }
                }).start();
                // Change starting activity if we have an Application Lock on the device
                DevicePolicyAppLock appLock =
                        MdmRuntime.getDatabase().getModelStore(
                        DevicePolicyAppLock.class).get();
                String appLockName = appLock.Identifier;
                // The lock applies only when its identifier equals this app's package name
                // ignoring case; a differently cased identifier still matches, while a null or
                // empty one falls through to MainActivity.
                if (TextUtils.isEmpty(appLockName) == false && appLockName.compareToIgnoreCase(MdmRuntime.appContext.getPackageName()) == 0) {
                    // Set ApplicationLock screen as launcher
                    PackageManager packageManager = MdmRuntime.appContext.getPackageManager();
                    // Enable home activity
                    packageManager.setComponentEnabledSetting(new ComponentName(MdmRuntime.appContext, HomeActivity.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

                    // With HomeActivity enabled just above and the lock package recorded, an
                    // implicit HOME intent is sent so the system resolves the home activity;
                    // NO_HISTORY keeps that entry off the back stack and CLEAR_TASK replaces the
                    // current task.
                    MdmRuntime.getAppManager().setAppLockPackage(appLock.Identifier);
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                } else {
                    // Without a matching lock, MainActivity opens in a cleared task so back does
                    // not return to the splash.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                // Reached only if starting the activity did not throw; on an exception the error
                // is logged and the splash stays open.
                finish();
            } catch (Exception e) {
                MdmRuntime.getLogger().log(logTag, Logger.LogLevel.Error,
                        "initialRegAttempt", e);
            }
        } else {
            // Uninitialized devices gather setup values before the install screen: intent extras
            // first, then shared preferences, so a preference overrides the matching extra; an
            // ApplicationServer extra of a and a preference of b leave b in the settings.
            SharedPreferences sharedPreferences
                    = getSharedPreferences("com.pelvatix.mdm", Context.MODE_PRIVATE);
            if (getIntent() != null && getIntent().getExtras() != null) {
                if (getIntent().getExtras().containsKey("MainActivity.EXTRA_APPLICATION_INSTALL_UUID"))
                    MdmRuntime.getSettings().ApplicationInstallUUID.setValue(getIntent().getStringExtra("MainActivity.EXTRA_APPLICATION_INSTALL_UUID"));
                if (getIntent().getExtras().containsKey("MainActivity.EXTRA_PASSWORD"))
                    MdmRuntime.getSettings().RovaPortalPassword.setValue(getIntent().getStringExtra("MainActivity.EXTRA_PASSWORD"));
                if (getIntent().getExtras().containsKey("MainActivity.EXTRA_USER_NAME"))
                    MdmRuntime.getSettings().RovaPortalUserID.setValue(getIntent().getStringExtra("MainActivity.EXTRA_USER_NAME"));
                if (getIntent().getExtras().containsKey("ApplicationServer"))
                    MdmRuntime.getSettings().RovaPortalServerList.setValue(getIntent().getExtras().getString("ApplicationServer"));
                if (getIntent().getExtras().containsKey("RequireUserAuthentication")) {
                	Boolean userAuthentication = getIntent().getExtras().getBoolean("RequireUserAuthentication");
                	MdmRuntime.getSettings().AuthRequired.setValue(userAuthentication);
                }
                // A Google user extra that is present but null leaves GoogleUserID unchanged and
                // skips the fallback; only a missing key falls back to the portal user ID, which
                // may come from the extra read above or an earlier stored value.
                if (getIntent().getExtras().containsKey("MainActivity.EXTRA_GOOGLE_USER_NAME")) {
					if (getIntent().getExtras().getString("MainActivity.EXTRA_GOOGLE_USER_NAME") != null) {
						MdmRuntime.getSettings().GoogleUserID.setValue(getIntent().getExtras().getString("MainActivity.EXTRA_GOOGLE_USER_NAME"));
					}
				} else if (MdmRuntime.getSettings().RovaPortalUserID.getValue() != null){
					// Fall back to the portal user name as the Google user
					MdmRuntime.getSettings().GoogleUserID.setValue(MdmRuntime.getSettings().RovaPortalUserID.getValue());
				}

				if (getIntent().getExtras().containsKey("AccountIdentifier")  && getIntent().getExtras().getString("AccountIdentifier") != null) {
					MdmRuntime.getSettings().CompanyAccountIdentifier.setValue(getIntent().getExtras().getString("AccountIdentifier"));
				}
            }
            // These preference reads run even when the intent carries no extras.
            if (sharedPreferences.contains("RequireUserAuthentication")) {
            	MdmRuntime.getSettings().AuthRequired.setValue(sharedPreferences.getBoolean("RequireUserAuthentication", false));
            }
            if (sharedPreferences.getString("ApplicationServer", null) != null) {
                MdmRuntime.getSettings().RovaPortalServerList.setValue(sharedPreferences.getString("ApplicationServer", ""));
            }
            if (sharedPreferences.getString("AccountIdentifier", null) != null) {
                MdmRuntime.getSettings().CompanyAccountIdentifier.setValue(sharedPreferences.getString("AccountIdentifier", ""));
            }
            // NEW_TASK with CLEAR_TASK and CLEAR_TOP makes the install screen the only activity in
            // its task.
            Intent i = new Intent(hostActivity, DeviceInstallActivity.class);

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            hostActivity.startActivity(i);
            finish();
        }
    }

    /**
     * Applies owner policies when the app is device or profile owner and then opens the next
     * screen; otherwise it opens the next screen directly, so each path ends in launchNextScreen.
     * TargetApi(23) covers the permission-policy call.
     */
    @TargetApi(23)
    private void ensurePermissionsThenLaunch(Activity parent) {
        // Owners apply their policies; otherwise try to auto grant runtime permissions
        if ((AndroidWorkPolicy.isDeviceOwner(this) || AndroidWorkPolicy.isProfileOwner(this)) == true) {
            DeviceAdminReceiver.applyOwnerPolicies(this);
        } else if (AndroidWorkPolicy.isProfileOwner(this)) {
            ComponentName deviceAdminComponentName = DeviceAdminReceiver.getComponentName(this);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                devicePolicyManager.setPermissionPolicy(deviceAdminComponentName, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
            } catch (Exception ex) {
                Log.e(logTag, "Failed to auto grant permission: " + ex.getMessage());
            }
        } else {
            launchNextScreen();
            return;
        }
        launchNextScreen();
    }

    /**
     * Runs on whatever thread calls it, here the UI thread from onCreate, which gives the Handler
     * below a looper. Because of short-circuit evaluation, launchLauncherActivity is only called
     * when neither owner check passes, and setup continues only if it returns false.
     */
    private void initializeAndCheckPermissions() {
        if (AndroidWorkPolicy.isDeviceOwner(this) || AndroidWorkPolicy.isProfileOwner(this) || AndroidWorkPolicy.launchLauncherActivity(this) == false) {
            Log.d(logTag, "Enable Service");
            // Both components are enabled before MdmRuntime.initialize and the START action, so
            // they are active by the time the service starts.
            AndroidWorkPolicy.setComponentEnabled(this, new ComponentName(this, ApplicationServiceManager.class), true);
            Log.d(logTag, "Enable Admin Receiver");
            AndroidWorkPolicy.setComponentEnabled(this, new ComponentName(this, DeviceAdminReceiver.class), true);
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Active admins are only logged, naming any that is a profile owner app;
            // getActiveAdmins returns null when no admin is active, hence the check.
            List<ComponentName> deviceAdmins = devicePolicyManager.getActiveAdmins();
            if (deviceAdmins != null) {
                for (ComponentName n : deviceAdmins) {
                    String packageName = n.getPackageName();
                    if (devicePolicyManager.isProfileOwnerApp(packageName)) {
                        Log.d(logTag, "Work Profile is: " + packageName);
                    }
                }
            }
            Log.d(logTag, "Initialize Constants");
            MdmRuntime.initialize(this);
            ApplicationServiceManager.startServiceWithAction(this, ApplicationService.Actions.START);
            if (MdmRuntime.getAppManager().isDebugBuild()) {
                MdmRuntime.getLogger().log(logTag, Logger.LogLevel.Info, "DEBUG APPLICATION BUILD DETECTED");
                DebugHelper.enableDebugMode();
            }

            Log.d(logTag, "Check Permissions");
            // splashDelay is read once here when the callback is posted, so a later touch does not
            // shorten this wait; with the default 5000 the permission step begins five seconds
            // after onCreate.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ensurePermissionsThenLaunch(hostActivity);
                }
            }, splashDelay);
        } else {
            // Teardown path: the service manager is disabled, a CLEANUP request with its extras
            // set to true is sent to the service, and the splash closes without opening another
            // screen.
            AndroidWorkPolicy.setComponentEnabled(this, new ComponentName(this, ApplicationServiceManager.class), false);
            Intent intentApplicationService = new Intent(this, ApplicationService.class);
            intentApplicationService.setAction(ApplicationService.Actions.CLEANUP);
            intentApplicationService.putExtra("ApplicationService.EXTRA_CANCEL_ALARM", true);
            intentApplicationService.putExtra("ApplicationService.EXTRA_DELETE_DATABASE", true);
            intentApplicationService.putExtra("ApplicationService.EXTRA_DISABLE_WIFI_RECEIVER", true);
            intentApplicationService.putExtra("ApplicationService.EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER", true);
            startService(intentApplicationService);

            finish();
        }
    }

    // A touch skips the remaining splash delay
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_UP zeroes the delay, so callbacks posted afterwards, such as the retry after
        // a denied permission, run at once, while one already posted keeps its delay; the event
        // always continues to super.
        try {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                splashDelay = 0;
            }
        } catch (Exception exception) {
            MdmRuntime.getLogger().log(logTag, Logger.LogLevel.Error, "dispatchTouchEvent", exception);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any returned result, whatever its requestCode, is passed on as this activity's result
        // with an empty intent, and the splash then closes.
        Intent resultIntent = new Intent();
        hostActivity.setResult(resultCode, resultIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            boolean setupcomplete = false;
            SharedPreferences sharedPreferences = getSharedPreferences("com.pelvatix.mdm", Context.MODE_PRIVATE);
            hostActivity = this;

            // Only key names are logged, one line per stored preference.
            Map<String,?> keys = sharedPreferences.getAll();
            for(Map.Entry<String,?> entry : keys.entrySet()){
                Log.i("MDM map values",entry.getKey());
            }

            super.onCreate(savedInstanceState);
            if (AndroidWorkPolicy.isDeviceOwner(this)){
                // Running as device owner
                String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                setupcomplete = sharedPreferences.getBoolean("setupcomplete",false);
                // On a first device-owner pass with no Firebase token, the flag is committed
                // synchronously before the process exits, so the relaunch 100 ms later takes the
                // other branch even if the token is still null.
                if (firebaseToken == null && !setupcomplete) {
                    // Restart the app shortly once setup is marked complete
                    sharedPreferences.edit().putBoolean("setupcomplete",true).commit();
                    // FLAG_CANCEL_CURRENT replaces any pending relaunch with the same request
                    // code.
                    PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, new Intent(this, SplashScreenActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                    // System.exit ends the process, so nothing below runs on this pass.
                    System.exit(0);
                }
                else {
                    // With setup flagged or a token present, ownership must be confirmed; if not,
                    // a relaunch is scheduled 15000 ms ahead and the process exits, repeating
                    // until the check passes.
                    boolean isOwner = DeviceOwnershipChecks.isOwnershipConfirmed(this);
                    if (!isOwner){
                        // Try again in 15 seconds
                        Intent intent = new Intent(this, SplashScreenActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        PendingIntent pendingIntent = PendingIntent.getActivity(hostActivity.getApplicationContext(), 0, intent, 0);
                        long timeoutTime = System.currentTimeMillis() + 15000;
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        alarmManager.set(AlarmManager.RTC,timeoutTime,pendingIntent);
                        finish();
                        System.exit(0);
                    }
                }
            }

            setContentView(R.layout.splash);

            if (getResources().getBoolean(R.bool.isTab)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // run() is called directly instead of start(), so initializeAndCheckPermissions
            // executes synchronously on the UI thread inside onCreate, not on the new thread.
            new Thread(new Runnable() {
                public void run() {
                    initializeAndCheckPermissions();
                }
            }).run();
        } catch (Exception e) {
            // Any exception during setup is only logged; the activity stays at whatever step it
            // reached.
            MdmRuntime.getLogger().log(logTag, Logger.LogLevel.Error, "onCreate", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check to see that we have permissions
        if (permissions.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ensurePermissionsThenLaunch(hostActivity);
                        }
                    }, splashDelay);
                    return;
                }
            }
            launchNextScreen();
        }
    }

    /**
     * The lifecycle overrides below only call through to super.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
