/*
 * Enrolls a device owner against a server whose app-lock names this app's own package. It then
 * follows the app's start: LaunchActivity, then SplashScreenActivity, then a HOME intent that must
 * resolve to HomeActivity. The kiosk must show one icon per managed app, launch only those apps
 * that have a launcher activity, and on exit finish and stop being a home screen. tearDown waits
 * for the app's background threads before it stops the server, so none of them still uses the
 * server when it goes away.
 */
package com.pelvatix.mdm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.RovaWebServiceCalls;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;
import com.pelvatix.mdm.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import stubs.server.MdmServer;

/**
 * The kiosk home an app-lock policy naming this app turns on, on an enrolled device owner.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskHomeTest {
    /**
     * Started by the test and stopped in tearDown.
     */
    private MdmServer server;

    @After
    public void tearDown() throws Exception {
        // Unnamed Java threads are named "Thread-N". Each one is joined for up to 10 s, so app
        // work still running finishes before the server stops.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
        server.stop();
    }

    @Test
    public void appLockOpensTheKioskHomeWithTheManagedAppsAndExitRestoresTheNormalHome() throws Exception {
        // Inserts the app's own package as the first field of the DevicePolicyAppLock object.
        File data = StartApp.serverData("\"DevicePolicyAppLock\": {", "\"DevicePolicyAppLock\": {\n        \"Identifier\": \"com.pelvatix.mdm\",");
        server = new MdmServer(data);
        server.start(0);

        Application app = RuntimeEnvironment.getApplication();
        ComponentName admin = DeviceAdminReceiver.getComponentName(app);
        // Marks the device as provisioned, and makes it device owner with an active admin.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // Both managed apps get an activity and an icon. Only Mail gets the launcher filter.
        for (String pkg : new String[]{"com.example.notes", "com.example.mail"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            // Notes has no launcher activity.
            if (pkg.equals("com.example.mail")) {
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
            }
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.BLUE));
        }
        // The enrolled device fetches the configuration with the app lock.
        MdmRuntime.initialize(app);
        com.pelvatix.common.Settings settings = MdmRuntime.getSettings();
        // Enrolls as user1 and downloads the configuration that carries the app lock.
        RovaClientController controller = StartApp.register(server);
        assertNotNull(RovaWebServiceCalls.getConfiguration(controller));
        // Marks the app as already set up, as a device that finished enrollment would be.
        settings.HasInitialized.setValue(true);

        // The next start: the launcher opens the app, the splash screen hands over to HOME.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        // LaunchActivity's started intent is taken from the queue and used to build the splash
        // screen.
        Intent splash = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(SplashScreenActivity.class, splash).setup();
        // Lets five seconds of main-looper time pass, so the splash screen's delayed handover
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        ResolveInfo target = app.getPackageManager().resolveActivity(home, 0);
        // Resolving the HOME intent picks HomeActivity, so the app lock made this app the home
        // screen.
        assertEquals(HomeActivity.class.getName(), target.activityInfo.name);

        HomeActivity kiosk = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ViewGroup dock = kiosk.findViewById(R.id.app_icons);
        // Two icons, one for each managed app, including Notes, which has no launcher activity.
        assertEquals(2, dock.getChildCount());
        dock.getChildAt(0).performClick();
        // Tapping Notes starts nothing, because it has no launcher activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        dock.getChildAt(1).performClick();
        assertEquals("com.example.mail", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) on the exit image is enough to leave the kiosk.
        kiosk.findViewById(R.id.image_exit).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(kiosk.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // After exit, none of the activities that handle HOME is HomeActivity.
        for (ResolveInfo homeScreen : app.getPackageManager().queryIntentActivities(home, 0)) {
            assertTrue(!homeScreen.activityInfo.name.equals(HomeActivity.class.getName()));
        }
    }
}
