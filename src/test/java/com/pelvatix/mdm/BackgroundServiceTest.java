/*
 * Runs the enrolled app's background paths against a local MdmServer and waits for their effects
 * to show on the server or in the shadowed Android services. setUp enrolls through StartApp, marks
 * the app initialized and stamps both last-sync times. Each test starts a component the way
 * Android would: it builds a service from its intent under Robolectric, or calls a receiver's
 * onReceive. It then polls with await, because the results arrive asynchronously. postedItem
 * searches every post the server recorded for this device for a command GUID inside a named list.
 */
package com.pelvatix.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvatix.common.BackgroundTasks;
import com.pelvatix.common.ConfigConstants.ConfigKey;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.RemoteCommand.CommandType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.UUID;
import java.util.function.Supplier;

import stubs.server.MdmServer;

/**
 * The enrolled app keeping in step with the stand-in server: check-in, push messages, system events
 * and the locked-boot poller.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    private MdmServer server;
    private Application app;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        server = new MdmServer(new File("stubs/server/data"));
        server.start(0);
        app = RuntimeEnvironment.getApplication();
        MdmRuntime.initialize(app);
        com.pelvatix.common.Settings settings = MdmRuntime.getSettings();
        // Enrolls against this server; the UUID read afterwards is the one the server files posts
        // and commands under.
        StartApp.register(server);
        settings.HasInitialized.setValue(true);
        // Synced just now: neither device data nor configuration is due.
        String now = String.valueOf(System.currentTimeMillis());
        MdmRuntime.getDatabase().setSetting(ConfigKey.SET_PostedLastUpdateMillis, now, false);
        MdmRuntime.getDatabase().setSetting(ConfigKey.SET_ConfigurationLastUpdatedMillis, now, false);
        uuid = MdmRuntime.getDatabase().getDeviceUuid();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void checkInCarriesOutAQueuedCommandAndTheServerGetsItsResult() {
        String guid = server.queueCommand(uuid, CommandType.LockDevice.getValue(), "");

        // ACTION_COMPLIANCE triggers a check-in, which receives the queued lock command, carries
        // it out and posts its result in an IssuedCommands list.
        Robolectric.buildService(ApplicationService.class, new Intent(ApplicationService.Actions.ACTION_COMPLIANCE)).create().startCommand(0, 1);

        JsonObject result = await(() -> postedItem("IssuedCommands", guid));
        assertTrue(result.get("Succeeded").getAsBoolean());
        // The lock's effect is checked through the shadowed KeyguardManager.
        assertTrue(app.getSystemService(KeyguardManager.class).isDeviceLocked());
    }

    @Test
    public void anUnknownCommandIsReportedAsUnsupportedAndAcknowledged() {
        // 99 is not a value of CommandType.
        String guid = server.queueCommand(uuid, 99, "");

        Robolectric.buildService(ApplicationService.class, new Intent(ApplicationService.Actions.ACTION_COMPLIANCE)).create().startCommand(0, 1);

        JsonObject result = await(() -> postedItem("IssuedCommands", guid));
        assertFalse(result.get("Succeeded").getAsBoolean());
        assertTrue(result.get("ErrorMessage").getAsString().startsWith("Unsupported command"));
        // Acknowledged means the command is now listed by getIssuedCommands(true, true); await
        // needs a non-null value, so false is mapped to null.
        await(() -> MdmRuntime.getDatabase().getIssuedCommands(true, true).iterator().hasNext() ? true : null);
    }

    @Test
    public void pushedCommandUploadsTheLog() {
        String guid = UUID.randomUUID().toString();
        Bundle data = new Bundle();
        data.putString("command", String.valueOf(CommandType.RequestLogFiles.getValue()));
        data.putString("commandGuid", guid);

        // The push data goes to the app's messaging service, which starts GcmIntentService rather
        // than doing the work itself; the started intent is then run by hand.
        FirebaseMessagingService.deliver(app, new RemoteMessage(data));
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The upload is matched by the push's commandGuid under Logs, and decoding with flags 0
        // (Base64.DEFAULT) yields the log text.
        JsonObject log = await(() -> postedItem("Logs", guid));
        assertEquals("mdm.log", log.get("BinaryFilename").getAsString());
        String uploaded = new String(android.util.Base64.decode(log.get("BinaryFileBase64").getAsString(), 0));
        // The log must name the handled command and must not hold the message that is logged when
        // no EncryptionKey is set.
        assertTrue(uploaded.contains("RequestLogFiles"));
        assertFalse(uploaded.contains("EncryptionKey has not been set"));
    }

    @Test
    public void newPushTokenReachesTheServer() {
        // The service started for the new token is run; it posts device data whose
        // GoogleClientRegistrationID is that token and saves the token as GCMRegistrationID.
        String token = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        await(() -> server.getPosted(uuid).stream().anyMatch(p -> token.equals(
                p.getAsJsonObject("DeviceProperties").get("GoogleClientRegistrationID").getAsString())) ? true : null);
        assertEquals(token, MdmRuntime.getSettings().GCMRegistrationID.getValue());
    }

    @Test
    public void removedPackageLeavesTheManagedAppsAndIsReported() {
        // SysID, Identifier and AppName make a managed-app record for the package that the
        // broadcast removes.
        GroupsApplication notes = new GroupsApplication();
        notes.SysID = 7;
        notes.Identifier = "com.example.notes";
        notes.AppName = "Notes";
        MdmRuntime.getDatabase().saveApplication(notes);

        // The package URI of the removal broadcast names the app to drop.
        new ApplicationServiceManager().onReceive(app, new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED, Uri.parse("package:com.example.notes")));

        // Waits both for a post and for BackgroundTasks to go idle, so the record's deletion has
        // finished before it is checked.
        await(() -> !server.getPosted(uuid).isEmpty() && !BackgroundTasks.isRunning() ? true : null);
        assertNull(MdmRuntime.getDatabase().getApplication("com.example.notes"));
    }

    @Test
    public void bootStartsTheServiceWhichSchedulesThePeriodicSync() {
        new ApplicationServiceManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // The receiver starts the service for every broadcast, then once more for the boot itself.
        Intent boot = await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            // Returning null for intents that carry an action keeps await polling; each poll
            // consumes one started intent.
            return started != null && started.getAction() == null ? started : null;
        });
        assertEquals(ApplicationService.class.getName(), boot.getComponent().getClassName());
        // The alarm is scheduled only when this service runs, so the service must run before
        // AlarmManager is read.
        Robolectric.buildService(ApplicationService.class, boot).create().startCommand(0, 1);

        // The repeating alarm fires every fifteen minutes with a PendingIntent for
        // ACTION_COMPLIANCE, the same action the check-in tests start by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals(ApplicationService.Actions.ACTION_COMPLIANCE, shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void lockedBootServiceResetsThePasscodeBeforeUnlock() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a01be7d4e63");
        // Device-owner status and a saved password token are set up before the user is marked
        // locked; the queued RequestPasscodeReset carries the new passcode as its parameter.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(DeviceAdminReceiver.getComponentName(app));
        LockedBootService.savePasswordToken(app);
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        server.queueCommand(uuid, CommandType.RequestPasscodeReset.getValue(), "4711");

        // The receiver only starts LockedBootService, which is then run from the intent it
        // started.
        new LockedBootService.LockedBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        Robolectric.buildService(LockedBootService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The poller waits ten seconds before its first check-in.
        await(() -> "4711".equals(shadowOf(app.getSystemService(DevicePolicyManager.class)).getLastSetPassword()) ? true : null);
        // The unlock broadcast is delivered on the main looper, so idling the looper lets
        // LockedBootService see the unlock and stop waiting.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!LockedBootService.isAwaitingUnlock());
    }

    /** The item of that list, with that command GUID, in the device's posts to the server. */
    private JsonObject postedItem(String list, String guid) {
        // Returns null when nothing matches, which await treats as not yet; every item in the
        // named list must carry a CommandGUID string.
        for (JsonObject posted : server.getPosted(uuid)) {
            if (posted.has(list)) {
                for (JsonElement item : posted.getAsJsonArray(list)) {
                    if (guid.equals(item.getAsJsonObject().get("CommandGUID").getAsString())) {
                        return item.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Polls every 100 ms for up to 30 s until condition yields a non-null value and returns that
     * value; a timeout or an interrupt fails the test with AssertionError, and boolean conditions
     * map false to null to fit this contract.
     */
    private static <T> T await(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Timed out");
    }
}
