package com.pelvatix.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelvatix.mdm.activities.DeviceInstallActivity;
import com.pelvatix.mdm.activities.MainActivity;
import com.pelvatix.mdm.activities.SplashScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        StartApp.setServer(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void enrollmentFromTheLauncherReachesMainActivity() throws Exception {
        Activity splash = StartApp.next(StartApp.launch(), "user1", "secret1");
        assertEquals(SplashScreenActivity.class, splash.getClass());
        Activity install = StartApp.next(splash, "user1", "secret1");
        assertEquals(DeviceInstallActivity.class, install.getClass());
        Activity afterInstall = StartApp.next(install, "user1", "secret1");
        Activity main = StartApp.next(afterInstall, "user1", "secret1");

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(MdmRuntime.getSettings().HasInitialized.getValue());
        assertEquals(1, server.getRegisteredDevices().size());
    }

    @Test
    public void wrongPasswordShowsTheRegistrationErrorAndRetryEnrolls() throws Exception {
        Activity install = StartApp.next(StartApp.next(StartApp.launch(), "", ""), "user1", "wrong");
        // The install stays on its screen with the server's refusal in the error panel.
        assertEquals(null, StartApp.next(install, "user1", "wrong"));
        View errorPanel = install.findViewById(R.id.InstallErrorView);
        assertEquals(View.VISIBLE, errorPanel.getVisibility());
        assertTrue(((TextView) install.findViewById(R.id.txtInstallErrorMsg)).getText().length() > 0);

        install.findViewById(R.id.btnRetryInstall).performClick();
        Activity afterRetry = StartApp.next(install, "user1", "secret1");
        assertEquals(SplashScreenActivity.class, afterRetry.getClass());
        assertEquals(MainActivity.class, StartApp.next(afterRetry, "user1", "secret1").getClass());
    }

    @Test
    public void aDeviceOutsideTheEnrollmentPolicyStopsWithTheServersReason() throws Exception {
        server.stop();
        server = new MdmServer(StartApp.serverData("\"MinimumOSVersionSDK\": 21", "\"MinimumOSVersionSDK\": 99"));
        server.start(0);
        StartApp.setServer(server.getBaseUrl());

        Activity install = StartApp.next(StartApp.next(StartApp.launch(), "user1", "secret1"), "user1", "secret1");
        assertEquals(null, StartApp.next(install, "user1", "secret1"));
        assertEquals(View.VISIBLE, install.findViewById(R.id.InstallErrorView).getVisibility());
        assertTrue(((TextView) install.findViewById(R.id.txtInstallErrorMsg)).getText().toString()
                .contains("Android SDK 35 is below the minimum SDK 99."));
        assertTrue(server.getRegisteredDevices().isEmpty());
    }
}
