/*
 * Entry activity that decides where the app goes first after launch. onCreate shows a splash and
 * calls initializeApplication. If the app is neither device nor profile owner and a launcher
 * activity is started, initializeApplication shuts the agent down. Otherwise it enables the
 * service manager and admin receiver, initializes MdmRuntime, starts the service's init action and
 * then calls routeInitialLaunch. Once HasInitialized is set, routing opens the home screen when
 * this app is the app-lock package and MainActivity otherwise. Before that, routing copies
 * provisioning values from intent extras and shared preferences into Settings, then starts
 * DeviceInstallActivity and passes its result back to this activity's caller.
 */
package com.pelvatix.mdm.activities;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.Logger;
import com.pelvatix.common.Settings;
import com.pelvatix.mdm.ApplicationService;
import com.pelvatix.mdm.ApplicationServiceManager;
import com.pelvatix.mdm.DebugHelper;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import java.util.List;

public class CompliancyActivity extends Activity {

    private static String TAG = "CompliancyActivity";
    /**
     * Refers to this activity. It is set at the start of onCreate and used by routeInitialLaunch
     * and onActivityResult to start activities and set the result.
     */
    private CompliancyActivity self;

    private void routeInitialLaunch() {
        // When settings are null the method only logs: no activity is started and finish is not
        // called.
        if (MdmRuntime.getSettings() != null) {
            Settings s = MdmRuntime.getSettings();

            if (s.HasInitialized.getValue().booleanValue()) {
                try {
                    // If the policy lookup throws, or get returns null so that reading Identifier
                    // fails, the catch below logs the error and no activity is started.
                    DevicePolicyAppLock policy = MdmRuntime.getDatabase()
                            .getModelStore(DevicePolicyAppLock.class)
                            .get();
                    String appLockName = policy.Identifier;

                    // compareToIgnoreCase returning 0 is a case-insensitive equality test against
                    // this app's own package name.
                    if (!TextUtils.isEmpty(appLockName)
                            && appLockName.compareToIgnoreCase(MdmRuntime.appContext.getPackageName()) == 0) {

                        // HomeActivity is enabled before the home intent is sent, so it can
                        // resolve as a home activity. DONT_KILL_APP keeps the running process
                        // alive while the setting changes.
                        ComponentName name = new ComponentName(MdmRuntime.appContext,
                                HomeActivity.class);
                        MdmRuntime.appContext.getPackageManager().setComponentEnabledSetting(
                                name,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);

                        MdmRuntime.getAppManager().setAppLockPackage(appLockName);

                        // NEW_TASK together with CLEAR_TASK replaces the existing task, and
                        // NO_HISTORY keeps the launched screen out of the back stack.
                        Intent i = new Intent(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_HOME);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(CompliancyActivity.this,
                                MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }

                    // Both branches finish this activity, so pressing back does not return to the
                    // splash.
                    finish();
                } catch (Exception ex) {
                    MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "initialRegAttempt", ex);
                }
            } else {

                SharedPreferences prefs = getSharedPreferences("com.pelvatix.mdm", MODE_PRIVATE);
                // With ADMIN_POLICY_COMPLIANCE the values come inside the admin extras bundle.
                PersistableBundle adminExtras = getIntent().getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
                if (adminExtras != null) {
                    // The admin extras are merged into the intent's own extras, so the checks
                    // below read both launch styles in the same way.
                    getIntent().putExtras(new Bundle(adminExtras));
                }

                // Each value is copied only when its key is present, so settings that are not
                // supplied keep their stored values.
                if (getIntent() != null && getIntent().getExtras() != null) {
                    // Is there a uuid? if so save it
                    if (getIntent().getExtras().containsKey(
                            "MainActivity.EXTRA_APPLICATION_INSTALL_UUID")) {

                        s.ApplicationInstallUUID.setValue(getIntent()
                                .getStringExtra("MainActivity.EXTRA_APPLICATION_INSTALL_UUID"));
                    }

                    if (getIntent().getExtras().containsKey("MainActivity.EXTRA_PASSWORD")) {
                        s.RovaPortalPassword
                                .setValue(getIntent().getStringExtra("MainActivity.EXTRA_PASSWORD"));
                    }

                    if (getIntent().getExtras().containsKey("MainActivity.EXTRA_USER_NAME")) {
                        s.RovaPortalUserID
                                .setValue(getIntent().getStringExtra("MainActivity.EXTRA_USER_NAME"));
                    }

                    if (getIntent().getExtras().containsKey(
                            "ApplicationServer")) {

                        s.RovaPortalServerList.setValue(getIntent().getExtras().getString(
                                "ApplicationServer"));
                    }

                    if (getIntent().getExtras().containsKey("RequireUserAuthentication")) {
                        s.AuthRequired
                                .setValue(Boolean.valueOf(getIntent().getExtras().getBoolean(
                                        "RequireUserAuthentication")));
                    }

                    // If the Google user name extra is absent, the portal user ID, possibly just
                    // set above, is reused as the Google user ID. If the extra is present but
                    // null, GoogleUserID is left unchanged.
                    if (getIntent().getExtras().containsKey("MainActivity.EXTRA_GOOGLE_USER_NAME")) {
                        if (getIntent().getExtras()
                                .getString("MainActivity.EXTRA_GOOGLE_USER_NAME") != null) {
                            s.GoogleUserID
                                    .setValue(getIntent().getExtras().getString(
                                            "MainActivity.EXTRA_GOOGLE_USER_NAME"));
                        }
                    }
                    else {
                        if(s.RovaPortalUserID.getValue() != null) {
                            s.GoogleUserID.setValue(s.RovaPortalUserID.getValue());
                        }
                    }

                    if (getIntent().getExtras()
                            .containsKey("AccountIdentifier")) {

                        if (getIntent().getExtras()
                                .getString("AccountIdentifier") != null) {

                            s.CompanyAccountIdentifier.setValue(getIntent().getExtras().getString(
                                    "AccountIdentifier"));
                        }
                    }
                }

                // Preferences are applied after the intent extras, so a stored preference
                // overrides the intent value for authentication, server list and account
                // identifier. Using getString with a null default tells an absent key apart from a
                // stored empty string.
                if (prefs.contains("RequireUserAuthentication")) {
                    s.AuthRequired.setValue(Boolean.valueOf(prefs.getBoolean("RequireUserAuthentication", false)));
                }

                if (prefs.getString("ApplicationServer", null) != null) {
                    s.RovaPortalServerList.setValue(prefs.getString(
                            "ApplicationServer", ""));
                }

                if(prefs.getString("AccountIdentifier", null) != null) {
                    s.CompanyAccountIdentifier.setValue(prefs.getString("AccountIdentifier", ""));
                }

                // The request code 1 is not checked in onActivityResult, which handles every
                // result the same way.
                Intent i = new Intent(self, DeviceInstallActivity.class);
                i.putExtra("In_Setup",true);

                self.startActivityForResult(i, 1);
            }
        } else {
            Log.e(TAG, "Settings not ready");
        }
    }

    /**
     * Begin running the tasks necessary to bring the application to its initial
     * state.
     */
    private void initializeApplication() {
        // The shutdown branch runs only when the app is neither device owner nor profile owner and
        // launchLauncherActivity returns true.
        if (!AndroidWorkPolicy.isDeviceOwner(this) && !AndroidWorkPolicy.isProfileOwner(this)
                    && AndroidWorkPolicy.launchLauncherActivity(this)) {
            // Reset and shutdown
            AndroidWorkPolicy.setComponentEnabled(this,
                    new ComponentName(this, ApplicationServiceManager.class), false);
            // After the manager component is disabled, the service is asked to cancel its alarm,
            // delete the database, and disable the wifi and device admin receivers.
            Intent i = new Intent(this, ApplicationService.class);
            i.setAction(ApplicationService.Actions.ACTION_DISABLE_RECEIVERS_AND_SERVICE);
            i.putExtra("ApplicationService.EXTRA_CANCEL_ALARM", true);
            i.putExtra("ApplicationService.EXTRA_DELETE_DATABASE", true);
            i.putExtra("ApplicationService.EXTRA_DISABLE_WIFI_RECEIVER", true);
            i.putExtra("ApplicationService.EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER", true);

            startService(i);
            finish();
        } else {
            Log.d(TAG, "Enable Service");
            AndroidWorkPolicy.setComponentEnabled(this,
                    new ComponentName(this, ApplicationServiceManager.class), true);

            Log.d(TAG, "Enable Admin Receiver");
            AndroidWorkPolicy.setComponentEnabled(this,
                    new ComponentName(this, DeviceAdminReceiver.class), true);

            DevicePolicyManager dpm = (DevicePolicyManager)
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins can return null, which the check guards against. The loop only logs
            // the profile-owner package and changes no state.
            List<ComponentName> dpmActive = dpm.getActiveAdmins();
            if (dpmActive != null) {
                for (ComponentName cmp : dpmActive) {
                    String packageName = cmp.getPackageName();
                    if (dpm.isProfileOwnerApp(packageName)) {
                        Log.d(TAG, "Work Profile is: " + packageName);
                    }
                }
            }

            Log.d(TAG, "Initialize Constants");
            // MdmRuntime must be initialized before startServiceWithAction, getAppManager and
            // routeInitialLaunch, because each of them reads runtime state.
            MdmRuntime.initialize(this);
            ApplicationServiceManager.startServiceWithAction(this, ApplicationService.Actions.ACTION_AM_INIT);

            if (MdmRuntime.getAppManager().isDebugBuild()) {
                MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Info,
                        "DEBUG APPLICATION BUILD DETECTED");
                DebugHelper.enableDebugMode();
            }

            routeInitialLaunch();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Only exceptions thrown while reading the event are logged; the event is then always
            // passed to the superclass.
            event.getAction();
        } catch (Exception ex) {
            MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "dispatchTouchEvent", ex);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The caller receives DeviceInstallActivity's result code with an empty intent; the data
        // that activity returned is not passed on.
        Intent resultData = new Intent();

        self.setResult(resultCode, resultData);

        finish();
    }

    /**
     * Basic state management and launching the initialize action if it is
     * needed
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {

            // self is assigned before anything else so that routeInitialLaunch and
            // onActivityResult can use it.
            self = this;
            super.onCreate(savedInstanceState);

            setContentView(R.layout.splash);

            // The isTab resource selects landscape on tablets and portrait otherwise.
            if (getResources().getBoolean(R.bool.isTab)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Exceptions thrown by initializeApplication reach this try block and are logged by
            // the catch below.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    initializeApplication();
                }

            }).run();

        } catch (Exception ex) {
            MdmRuntime.getLogger().log(TAG, Logger.LogLevel.Error, "onCreate", ex);
        }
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
