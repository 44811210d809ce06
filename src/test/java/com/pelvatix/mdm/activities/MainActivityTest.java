/*
 * Tests MainActivity on an enrolled device owner. setUp copies the server data, starts an
 * MdmServer on the copy, registers, downloads the configuration and marks the app initialized;
 * tearDown waits for the app's worker threads before stopping the server. Tests act on the screen
 * as a user would: drawer taps through select, Apps rows laid out by row, pull-to-refresh through
 * swipeDown, and ACTION_REFRESH_UI intents handed to the activity with newIntent. Some tests edit
 * configuration.json between steps, and the server serves the edited file on the next fetch. Tests
 * that read the status tab first make AsyncTask work run on the calling thread.
 */
package com.pelvatix.mdm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.pelvatix.common.BackgroundTasks;
import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.PolicyStore;
import com.pelvatix.common.RovaWebServiceCalls;
import com.pelvatix.common.Settings;
import com.pelvatix.mdm.AppInstaller;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;
import com.pelvatix.mdm.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.server.MdmServer;

/**
 * The main console as the app opens it on an enrolled device (device owner) with the
 * configuration of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started in setUp on a copy of the data, and stopped in tearDown.
     */
    private MdmServer server;
    /**
     * The copy's configuration.json, which tests edit to change what the server sends next.
     */
    private File configuration;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // With no replacements this is an unedited copy, so each test's edits stay in its own
        // directory.
        File data = StartApp.serverData();
        configuration = new File(data, "configuration.json");
        server = new MdmServer(data);
        server.start(0);

        app = RuntimeEnvironment.getApplication();
        // Device ownership is set before MdmRuntime.initialize and enrollment.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DeviceAdminReceiver.getComponentName(app));
        MdmRuntime.initialize(app);
        Settings settings = MdmRuntime.getSettings();
        RovaClientController controller = StartApp.register(server);
        assertNotNull(RovaWebServiceCalls.getConfiguration(controller));
        settings.HasInitialized.setValue(true);
        // policyItems is static. Clearing it keeps status rows from an earlier test out of this
        // one.
        PolicyStore.policyItems.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Joins the app threads first, so no thread is still talking to the server when it stops.
        awaitAppThreads();
        server.stop();
    }

    @Test
    public void tabsShowTheConfiguredTabsAndTheirContent() throws Exception {
        MainActivity activity = open().get();
        TabLayout tabs = activity.findViewById(R.id.tablayout);
        // The unedited configuration gives four tabs, with Connect second (index 1).
        assertEquals(4, tabs.getTabCount());
        assertEquals("Connect", tabs.getTabAt(1).getText().toString());

        select(activity, R.id.ConnectTabLink);
        // The first entry in the Connect list is the configured network name.
        assertEquals("Example WiFi", ((ListView) activity.findViewById(R.id.connect_list)).getAdapter().getItem(0));
        select(activity, R.id.AppsTabLink);
        // Apps rows come in the order Notes, then Mail.
        assertEquals("Notes", rowText(activity, 0, R.id.TextView_name));
        assertEquals("Mail", rowText(activity, 1, R.id.TextView_name));
        select(activity, R.id.SettingsTabLink);
        assertTrue(((TextView) activity.findViewById(R.id.settings_text)).getText().toString().contains("Company: Example Holdings Ltd"));
    }

    @Test
    public void updateConfigurationFetchesTheChangedConfiguration() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        select(activity, R.id.AppsTabLink);
        String json = new String(Files.readAllBytes(configuration.toPath()), StandardCharsets.UTF_8);
        // Mail is renamed, and a non-greedy DOTALL regex empties the Directories array up to
        // UrlBookmarks.
        json = json.replace("\"AppName\": \"Mail\"", "\"AppName\": \"Mail Pro\"")
                .replaceAll("(?s)\"Directories\": \\[.*?\\],\\s*\"UrlBookmarks\"", "\"Directories\": [], \"UrlBookmarks\"");
        Files.write(configuration.toPath(), json.getBytes(StandardCharsets.UTF_8));

        // The update runs on an app thread; after the join, its refresh request is waiting as a
        // started activity intent.
        select(activity, R.id.UpdateConfigLink);
        awaitAppThreads();
        Intent refresh = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pelvatix.mdm.ACTION_REFRESH_UI", refresh.getAction());
        // The refresh intent is handed back to the same activity, which redraws row 1 with the new
        // name.
        controller.newIntent(refresh);
        assertEquals("Mail Pro", rowText(activity, 1, R.id.TextView_name));

        // Opened again, the console has no Connect tab: the configuration has no connections now.
        TabLayout tabs = open().get().findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
    }

    @Test
    public void statusTabListsAFailingPolicyAndItsRowStartsTheAction() throws Exception {
        // AsyncTask work now runs on the calling thread, so the swipe's evaluation has finished
        // when swipeDown returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        // Waits for the resume sync, so its results cannot refill the list after it is cleared
        // below.
        awaitAppThreads();
        // The list redrawn empty: the rows below come from the swipe's evaluation.
        PolicyStore.policyItems.clear();
        controller.newIntent(new Intent("com.pelvatix.mdm.ACTION_REFRESH_UI"));
        TableLayout rows = activity.findViewById(R.id.PolicySummarylayout);
        assertEquals(0, rows.getChildCount());
        swipeDown(activity.findViewById(R.id.statusswiperefresh));

        View passwordRow = policyRow(rows, "Password sufficient");
        assertNotNull(passwordRow);
        assertTrue(passwordRow.isClickable());
        // A failing policy also sets the status text to the remedy prompt.
        assertEquals("Device failed compliancy, click on the item to remedy",
                ((TextView) activity.findViewById(R.id.PolicyText)).getText().toString());

        passwordRow.performClick();
        // Clicking the password row asks for a new password.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aCheckInAfterTheDeviceFallsOutOfTheEnrollmentPolicyShowsItFailed() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only "Example" is allowed as manufacturer. The expected message below assumes the
        // device's Build.MANUFACTURER is something else.
        StartApp.editConfiguration(configuration.getParentFile(), "\"AllowedManufacturers\": []", "\"AllowedManufacturers\": [\"Example\"]");
        // The check-in runs before the screen opens, so the enrollment-policy failure is already
        // stored.
        BackgroundTasks.run(false);
        MainActivity activity = open().get();
        awaitAppThreads();
        swipeDown(activity.findViewById(R.id.statusswiperefresh));

        assertNotNull(policyRow(activity.findViewById(R.id.PolicySummarylayout), "Enrollment policy"));
        // The stored message ends with a newline.
        assertEquals("Devices made by " + android.os.Build.MANUFACTURER + " are not allowed.\n", MdmRuntime.getSettings().EnrollmentPolicyMessage.getValue());
    }

    @Test
    public void managedAppRowShowsInstallStateAndStartsInstallOrUninstall() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        awaitAppThreads();
        select(activity, R.id.AppsTabLink);
        assertEquals("Required", rowText(activity, 0, R.id.TextView_install));
        // Notes is required, and Mail, not yet installed, shows as available.
        assertEquals("AVAILABLE", rowText(activity, 1, R.id.TextView_status));

        row(activity, 1).findViewById(R.id.TextView_install).performClick();
        // Mail has no file on the server, so its install opens the market page for the package.
        assertEquals("market://details?id=com.example.mail", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("Installing", rowText(activity, 1, R.id.TextView_install));

        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
        // Installing Mail and cycling pause and resume start the resume sync. The join waits for
        // it before the refresh redraws the rows.
        controller.pause().resume();
        awaitAppThreads();
        controller.newIntent(new Intent("com.pelvatix.mdm.ACTION_REFRESH_UI"));
        TextView uninstall = row(activity, 1).findViewById(R.id.TextView_install);
        assertEquals("Uninstall", uninstall.getText().toString());
        assertEquals(View.VISIBLE, uninstall.getVisibility());
        uninstall.performClick();
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // Uninstall starts the system delete screen for the package.
        assertEquals("package:com.example.mail", delete.getDataString());
    }

    @Test
    public void packageInstallerAnswersEndAFailedInstallAndAskTheUserToConfirm() throws Exception {
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        awaitAppThreads();
        select(activity, R.id.AppsTabLink);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();

        // Notes has a file on the server, installed through a package installer session.
        row(activity, 0).findViewById(R.id.TextView_install).performClick();
        // Waits for the app thread that downloads the file and opens the installer session.
        awaitAppThreads();
        assertEquals(1, installer.getAllSessions().size());
        // After a failure answer and a refresh, the row is back to Required and a second tap opens
        // a second session.
        sendInstallStatus(PackageInstaller.STATUS_FAILURE, null);
        controller.newIntent(new Intent("com.pelvatix.mdm.ACTION_REFRESH_UI"));
        assertEquals("Required", rowText(activity, 0, R.id.TextView_install));
        row(activity, 0).findViewById(R.id.TextView_install).performClick();
        awaitAppThreads();
        assertEquals(2, installer.getAllSessions().size());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-user-action answer starts the confirm intent that came with it.
        sendInstallStatus(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void drawerOpensDataUsageAndTheVpnAppList() throws Exception {
        // The data-usage drawer item is expected to be visible with the debuggable flag set on the
        // app.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ComponentName vpn = new ComponentName("com.example.mail", "com.example.mail.MailVpnService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(vpn);
        // A service in the Mail package that handles android.net.VpnService makes Mail the only
        // entry in the VPN app list.
        shadowOf(app.getPackageManager()).addIntentFilterForService(vpn, new IntentFilter("android.net.VpnService"));
        MainActivity activity = open().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().findItem(R.id.DataUsageTabLink).isVisible());

        select(activity, R.id.DataUsageTabLink);
        Intent dataUsage = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkUsageStatsActivity.class.getName(), dataUsage.getComponent().getClassName());
        NetworkUsageStatsActivity usage = Robolectric.buildActivity(NetworkUsageStatsActivity.class, dataUsage).setup().get();
        // The usage screen's text starts with the device-since-boot section and its mobile line.
        assertTrue(((TextView) usage.findViewById(R.id.network_usage_text)).getText().toString().startsWith("Device since boot\nMobile: "));

        select(activity, R.id.VPNAppSeleciton);
        Intent vpnApps = shadowOf(app).getNextStartedActivity();
        assertEquals(AlwaysOnVpnFragment.class.getName(), vpnApps.getComponent().getClassName());
        AlwaysOnVpnFragment vpnList = Robolectric.buildActivity(AlwaysOnVpnFragment.class, vpnApps).setup().get();
        assertEquals(1, vpnList.getListAdapter().getCount());
        assertEquals("com.example.mail", ((GroupsApplication) vpnList.getListAdapter().getItem(0)).Identifier);
    }

    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idles the main looper so work the activity posted during setup has run before the test
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The package installer's answer for the app's newest install session, as the system sends it. */
    private void sendInstallStatus(int status, Intent confirm) throws Exception {
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        Intent statusIntent = new Intent("com.pelvatix.mdm.INSTALL_STATUS").setClass(app, AppInstaller.StatusReceiver.class);
        // Uses the newest session's id as the request code. FLAG_NO_CREATE returns only a
        // PendingIntent the app already made, and returns null if there is none. The fill-in
        // intent carries the status and the optional confirm intent.
        PendingIntent.getBroadcast(app, sessions.get(sessions.size() - 1).getSessionId(), statusIntent, PendingIntent.FLAG_NO_CREATE)
                .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        // Delivers the broadcast to the status receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The status tab's row with that text, or null. */
    private static View policyRow(TableLayout rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's label is the child view tagged "text".
            if (((TextView) rows.getChildAt(i).findViewWithTag("text")).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        // No row has that label.
        return null;
    }

    /** A tap on a drawer item. */
    private static void select(MainActivity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Runs the drawer item's action, as a tap would, then idles the looper so its effects
        // show.
        drawer.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Apps tab's row, as its list lays it out. */
    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.apps_list);
        // Lays the list out at 480 by 1600, so it creates child views. getChildAt then matches the
        // list position only while the first row is the first one visible.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    private static String rowText(MainActivity activity, int position, int id) {
        return ((TextView) row(activity, position).findViewById(id)).getText().toString();
    }

    /** A completed pull-down: the widget hands it to the listener the screen gave it. */
    private static void swipeDown(SwipeRefreshLayout view) {
        // Reads the private listener field by reflection and calls onRefresh directly, without the
        // drag gesture.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(view, "mListener").onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's own worker threads (the resume sync, the configuration update) run to their end. */
    private static void awaitAppThreads() throws InterruptedException {
        // Each thread named "Thread-N" that is alive at this moment is joined for up to 10 s.
        // Threads started later are not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }
}
