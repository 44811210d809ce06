/*
 * Walks the enrollment screens as StartApp drives them: StartApp.next advances from one activity
 * to the next with the given user name and password. setUp points StartApp at a local MdmServer,
 * and useServer swaps in a server built from a modified copy of the data, so that a test can
 * change a single server setting. Tests assert on the screen reached, the install screen's error
 * panel, the settings left behind and what the server recorded.
 */
package com.pelvatix.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.pelvatix.mdm.activities.DeviceInstallActivity;
import com.pelvatix.mdm.activities.MainActivity;
import com.pelvatix.mdm.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import stubs.server.MdmServer;

/**
 * Enrollment from the launcher, against the stand-in server, as StartApp runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    private MdmServer server;

    @Before
    public void setUp() throws Exception {
        server = new MdmServer(new File("stubs/server/data"));
        server.start(0);
        // Every test launches after this, so the app talks to this server's port.
        StartApp.setServer(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void useServer(File data) throws Exception {
        // Stops the current server first so that only one is running; StartApp is repointed
        // because the new server listens on a new port.
        server.stop();
        server = new MdmServer(data);
        server.start(0);
        StartApp.setServer(server.getBaseUrl());
    }

    @Test
    public void enrollmentFromTheLauncherReachesMainActivity() throws Exception {
        // From the launcher, two steps lead through the splash and install screens and two more
        // reach MainActivity.
        Activity splash = StartApp.next(StartApp.launch(), "user1", "secret1");
        assertEquals(SplashScreenActivity.class, splash.getClass());
        Activity install = StartApp.next(splash, "user1", "secret1");
        assertEquals(DeviceInstallActivity.class, install.getClass());
        Activity afterInstall = StartApp.next(install, "user1", "secret1");
        Activity main = StartApp.next(afterInstall, "user1", "secret1");

        assertEquals(MainActivity.class, main.getClass());
        // Enrollment ends with HasInitialized set and exactly one device on the server.
        assertTrue(MdmRuntime.getSettings().HasInitialized.getValue());
        assertEquals(1, server.getRegisteredDevices().size());
    }

    @Test
    public void wrongPasswordShowsTheRegistrationErrorAndRetryEnrolls() throws Exception {
        // The splash step is given the wrong password but still leads to the install screen; the
        // refusal appears only at the step after it.
        Activity install = StartApp.next(StartApp.next(StartApp.launch(), "", ""), "user1", "wrong");
        // The install stays on its screen with the server's refusal in the error panel.
        assertEquals(null, StartApp.next(install, "user1", "wrong"));
        View errorPanel = install.findViewById(R.id.InstallErrorView);
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
        assertTrue(((TextView) install.findViewById(R.id.txtInstallErrorMsg)).getText().length() > 0);

        // Retry starts over, so the next step lands back on the splash screen and one more reaches
        // MainActivity.
        install.findViewById(R.id.btnRetryInstall).performClick();
        Activity afterRetry = StartApp.next(install, "user1", "secret1");
        assertEquals(SplashScreenActivity.class, afterRetry.getClass());
        assertEquals(MainActivity.class, StartApp.next(afterRetry, "user1", "secret1").getClass());
    }

    @Test
    public void anAndroidForWorkDeviceOwnerPreparesGooglePlayAndShowsTheFailedAccountStep() throws Exception {
        // serverData replaces the first text with the second in the server's data, here switching
        // Android for Work on.
        useServer(StartApp.serverData("\"AndroidWorkEnabled\": false", "\"AndroidWorkEnabled\": true"));
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = DeviceAdminReceiver.getComponentName(app);
        // A provisioned device with this app as active admin and device owner takes the Android
        // for Work path.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);

        Activity install = StartApp.next(StartApp.next(StartApp.launch(), "user1", "secret1"), "user1", "secret1");
        assertEquals(null, StartApp.next(install, "user1", "secret1"));

        // Exactly one GetAFWUser request reached the server, and this app's admin component is
        // stored in the managed-configurations preferences of the DPC support library.
        assertEquals(1, server.getRequests("GetAFWUser").size());
        assertEquals(admin.flattenToString(), app.getSharedPreferences("com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler",
                Context.MODE_PRIVATE).getString("managed_configurations_admin_component", null));
        // Play services are missing here, so the managed Google account can't be added.
        assertEquals("Update Google Play Services", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(((TextView) install.findViewById(R.id.txtInstallErrorMsg)).getText().toString()
                .contains("The managed Google account user1@example.com could not be added."));
        // Neither the work user nor the enrollment is recorded as done.
        assertFalse(MdmRuntime.getSettings().AndroidWorkUserCreated.getValue());
        assertFalse(MdmRuntime.getSettings().HasInitialized.getValue());
    }

    @Test
    public void aWorkProfileStartedWithTheHandedOverCredentialsRegistersItself() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = DeviceAdminReceiver.getComponentName(app);
        // Profile-owner status makes the app run as a work profile.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(admin);
        // What the personal profile hands the work profile (UnmanagedProfileActivity), which
        // ManagedProfileActivity passes on to the splash screen.
        Intent handOff = new Intent(app, SplashScreenActivity.class)
                .putExtra("MainActivity.EXTRA_USER_NAME", "user1")
                .putExtra("MainActivity.EXTRA_PASSWORD", "secret1")
                .putExtra("MainActivity.EXTRA_APPLICATION_INSTALL_UUID", "personal-install-uuid")
                .putExtra("ApplicationServer", server.getBaseUrl());

        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, handOff).setup().get();
        // Up to four steps, stopping early once next returns null, carry enrollment to its end.
        for (int i = 0; i < 4 && screen != null; i++) {
            screen = StartApp.next(screen, "user1", "secret1");
        }

        assertTrue(MdmRuntime.getSettings().HasInitialized.getValue());
        // The server registered this profile under the install UUID stored in its own settings.
        assertTrue(server.getRegisteredDevices().contains(MdmRuntime.getSettings().ApplicationInstallUUID.getValue()));
    }

    @Test
    public void aDeviceOutsideTheEnrollmentPolicyStopsWithTheServersReason() throws Exception {
        // Raising the server's minimum SDK puts this device outside the policy; the message quotes
        // both the device's SDK and the minimum.
        useServer(StartApp.serverData("\"MinimumOSVersionSDK\": 21", "\"MinimumOSVersionSDK\": 99"));

        Activity install = StartApp.next(StartApp.next(StartApp.launch(), "user1", "secret1"), "user1", "secret1");
        assertEquals(null, StartApp.next(install, "user1", "secret1"));
        assertEquals(View.VISIBLE, install.findViewById(R.id.InstallErrorView).getVisibility());
        assertTrue(((TextView) install.findViewById(R.id.txtInstallErrorMsg)).getText().toString()
                .contains("Android SDK 35 is below the minimum SDK 99."));
        // A refused device is never registered.
        assertTrue(server.getRegisteredDevices().isEmpty());
    }
}
