/*
 * Exercises the work-profile hand-off under Robolectric, with owner state and shared runtime
 * settings chosen per test. setUp fetches the application, admin component and device policy
 * manager; becomeProfileOwner makes the admin active and profile owner, and pressYes answers the
 * latest dialog. The tests follow the provisioning-complete broadcast, a credential request
 * answered by the personal profile and stored by the work profile's splash screen, removal after
 * two permission refusals, a non-blocking wait for a new profile, and repeated prompting to create
 * one.
 */
package com.pelvatix.mdm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.UserInfo;
import android.os.Looper;
import android.os.UserManager;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.Settings;
import com.pelvatix.mdm.ApplicationService;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The work profile and the personal profile of one user: both run this app, and Robolectric plays
 * each side in turn, its owner state set through the device-policy shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkProfileTest {
    private Application app;
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        admin = DeviceAdminReceiver.getComponentName(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void becomeProfileOwner() {
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setProfileOwner(admin);
    }

    /**
     * Clicks the positive button of the most recently shown dialog, so it must be called after
     * that dialog appears; the idle then runs whatever the click posted to the main looper.
     */
    private static void pressYes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileProvisioningCompleteOpensTheWorkProfileAndAsksForTheCredentials() {
        // Checked before becomeProfileOwner, so it shows the false result when there is no profile
        // owner.
        assertFalse("no work profile yet", AndroidWorkPolicy.launchLauncherActivity(app));
        becomeProfileOwner();

        // Sent explicitly to the admin component; Robolectric queues the broadcast on the main
        // looper, so the idle is what delivers it.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();

        Intent initialize = shadowOf(app).getNextStartedActivity();
        assertEquals("ManagedProfileActivity.ACTION_INITIALIZE", initialize.getAction());
        assertEquals(ManagedProfileActivity.getComponentName(app), initialize.getComponent());
        PackageManager pm = app.getPackageManager();
        // Completion must also enable the managed profile activity and disable the unmanaged one
        // in the package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(ManagedProfileActivity.getComponentName(app)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(UnmanagedProfileActivity.getComponentName(app)));
    }

    @Test
    public void theWorkProfileEnrollsWithThePersonalProfilesPortalCredentials() {
        // The work profile asks for the credentials.
        becomeProfileOwner();
        // Granting GET_ACCOUNTS up front lets the work profile go straight to its credential
        // request; without it a dialog comes first, as the refusal test shows.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        ManagedProfileActivity managed = Robolectric.buildActivity(ManagedProfileActivity.class,
                new Intent("ManagedProfileActivity.ACTION_INITIALIZE")).setup().get();
        Intent request = shadowOf(managed).getNextStartedActivityForResult().intent;
        assertEquals("com.pelvatix.mdm.AndroidWork.ACTION_REQUEST_CREDENTIALS", request.getAction());

        // The enrolled personal profile answers, and cleans itself up.
        MdmRuntime.initialize(app);
        // Both profiles read this one settings store, so it is first filled as an enrolled
        // personal profile's would be.
        Settings settings = MdmRuntime.getSettings();
        settings.HasInitialized.setValue(true);
        settings.RovaPortalUserID.setValue("user1");
        settings.RovaPortalPassword.setValue("secret1");
        settings.ApplicationInstallUUID.setValue("install-1");
        settings.RovaPortalServerList.setValue("https://mdm.example.com");
        // A copy of the request, so the personal profile sees the same action and extras the work
        // profile sent.
        UnmanagedProfileActivity personal = Robolectric.buildActivity(UnmanagedProfileActivity.class, new Intent(request)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(personal).getResultCode());
        assertEquals(ApplicationService.Actions.CLEANUP, shadowOf(app).getNextStartedService().getAction());

        // The work profile, not enrolled, stores them through its splash screen.
        settings.HasInitialized.setValue(false);
        // Clearing the same store means the values asserted at the end can only have come through
        // the result intent.
        settings.RovaPortalUserID.setValue(null);
        settings.RovaPortalPassword.setValue(null);
        settings.ApplicationInstallUUID.setValue(null);
        settings.RovaPortalServerList.setValue(null);
        // Delivers the personal profile's result intent, credentials included, to the waiting work
        // profile activity.
        shadowOf(managed).receiveResult(request, Activity.RESULT_OK, shadowOf(personal).getResultIntent());
        Intent splash = shadowOf(managed).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(SplashScreenActivity.class, splash).setup();
        // Five seconds of looper time let the splash screen's delayed work store the credentials.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals("user1", settings.RovaPortalUserID.getValue());
        assertEquals("secret1", settings.RovaPortalPassword.getValue());
        assertEquals("install-1", settings.ApplicationInstallUUID.getValue());
        assertEquals("https://mdm.example.com", settings.RovaPortalServerList.getValue());
    }

    @Test
    public void refusingTheAccountsPermissionTwiceRemovesTheWorkProfile() {
        becomeProfileOwner();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        ManagedProfileActivity managed = Robolectric.buildActivity(ManagedProfileActivity.class,
                new Intent("ManagedProfileActivity.ACTION_INITIALIZE")).setup().get();
        String[] permissions = {Manifest.permission.GET_ACCOUNTS};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        pressYes();
        managed.onRequestPermissionsResult(0, permissions, denied);
        // After the first yes and one refusal, the profile is not yet wiped.
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        pressYes();
        // an interrupted request answers with empty arrays: neither granted nor refused
        managed.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        // The second real refusal, with the empty answer in between not counted, is what wipes the
        // profile; the check accepts any number of wipe calls above zero.
        managed.onRequestPermissionsResult(0, permissions, denied);

        assertTrue(shadowOf(dpm).getWipeCalledTimes() > 0);
    }

    @Test
    public void theInstallScreenWaitsForTheNewWorkProfileWithoutHoldingTheMainThread() throws Exception {
        MdmRuntime.initialize(app);
        // Only create runs, so the screen is never started or resumed in this test.
        DeviceInstallActivity install = Robolectric.buildActivity(DeviceInstallActivity.class).create().get();
        // The work profile is ready two seconds later; a main thread waiting for it would be held
        // until then.
        Thread profileReady = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            // Adds profile 10, flagged as a managed profile, to user 0 from the background thread;
            // this is the change the install screen waits for.
            shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 10, "Work", UserInfo.FLAG_MANAGED_PROFILE);
        });
        profileReady.start();
        // as SetupSyncAuthManagement reports a provisioned work profile
        MdmRuntime.getDevice().updateStatus("Setting up Android For Work Profile", true, "REGISTRATION", "");
        // Five seconds of looper time pass almost at once while the thread still sleeps its two
        // real seconds, so nothing may have started yet; a main thread blocked on the wait would
        // hold idleFor until the profile appeared and would then start the splash screen, failing
        // the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(install).getNextStartedActivity());

        // Once the profile exists, one more second of looper time must be enough for the install
        // screen to notice it and open the splash screen.
        profileReady.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(install).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWorkProfileAssignedToThePersonalProfileIsAskedForUntilItIsCreated() {
        // Registered so the provisioning intent resolves; Robolectric's package manager resolves
        // nothing by default.
        ResolveInfo managedProvisioning = new ResolveInfo();
        managedProvisioning.activityInfo = new ActivityInfo();
        managedProvisioning.activityInfo.packageName = "com.android.managedprovisioning";
        managedProvisioning.activityInfo.name = "com.android.managedprovisioning.ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), managedProvisioning);
        // Opening the create action shows the assignment dialog at once; it is kept here to
        // compare against later.
        UnmanagedProfileActivity personal = Robolectric.buildActivity(UnmanagedProfileActivity.class,
                new Intent("UnmanagedProfileActivity.ACTION_WORK_PROFILE_CREATE")).setup().get();

        AlertDialog assigned = ShadowAlertDialog.getLatestAlertDialog();
        pressYes();
        Intent provisioning = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());
        assertEquals(admin, provisioning.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));

        // A cancelled provisioning must show a fresh dialog asking again and keep the screen open.
        shadowOf(personal).receiveResult(provisioning, Activity.RESULT_CANCELED, null);
        assertNotSame(assigned, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(personal.isFinishing());
        // Only a successful result finishes the screen.
        shadowOf(personal).receiveResult(provisioning, Activity.RESULT_OK, null);
        assertTrue(personal.isFinishing());
    }
}
