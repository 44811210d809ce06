/*
 * Drives the app's licence and kiosk receivers with broadcasts and watches the state they change,
 * then checks what the device reports to an MdmServer. Each broadcast goes through sendBroadcast
 * and an idle of the main looper, which delivers it to the receiver. The receiver works on a
 * thread of its own, so waitFor polls a condition rather than asserting right away. The first test
 * needs its steps in order: a failure, then a success, then a failure on the namespaced licence
 * action, and only then the device-data post that should carry KnoxActivated false.
 */
package com.pelvatix.mdm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelvatix.common.LicenseHelper;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.common.RovaWebServiceCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.server.MdmServer;

/**
 * The Knox licence as the platform's licence-status broadcast reports it to the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenceTest {
    /**
     * Set in setUp for each test; the broadcast helpers send through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test reads settings, the device or the database through MdmRuntime, so it is
        // initialized before each one.
        MdmRuntime.initialize(app);
    }

    @Test
    public void licenceStateFollowsTheLicenceBroadcastsAndReachesTheServer() throws Exception {
        sendLicenceStatus("fail");
        // After a failure the wait is on the pending flag turning true, not on any activation
        // flag.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MdmRuntime.getSettings().SAFEPending.getValue();
            }
        });
        // the receiver's thread has gone on past the failure
        Thread.sleep(500);
        // The failure left the device unactivated.
        assertFalse(MdmRuntime.getDevice().isKnoxActivated());

        sendLicenceStatus("success");
        // After a success the wait is on LicenseHelper, and then the device object must agree with
        // it.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LicenseHelper.isActivated();
            }
        });
        assertTrue(MdmRuntime.getDevice().isKnoxActivated());

        // A Knox licence failure afterwards deactivates it, as the device reports to the server.
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")
                .putExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS", "fail"));
        // Delivers the broadcast; the wait below then covers the receiver's own thread.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !MdmRuntime.getSettings().SAFEActivated.getValue();
            }
        });
        // The server is started only after the settings show the licence as inactive, so the
        // device data posted next carries that state.
        MdmServer server = new MdmServer(new File("stubs/server/data"));
        server.start(0);
        try {
            // StartApp.register enrolls the device as user1 and stores its encryption key, so
            // postDeviceData can reach the server.
            assertNotNull(RovaWebServiceCalls.postDeviceData(StartApp.register(server)));
            List<JsonObject> posted = server.getPosted(MdmRuntime.getDatabase().getDeviceUuid());
            // The newest post is the last in the list, at index size - 1. If nothing was posted,
            // get(-1) throws and the test fails.
            assertFalse(posted.get(posted.size() - 1).getAsJsonObject("DeviceProperties").get("KnoxActivated").getAsBoolean());
        } finally {
            // Stopped even when an assertion above fails, so no server outlives the test.
            server.stop();
        }
    }

    @Test
    public void aFailedKioskDisableResultIsNotTakenForSuccess() throws Exception {
        // The kiosk flag is set before the result arrives; a result code of 1 must then appear in
        // the log as a failure.
        PolicyRegistry.kioskEnabled = true;
        sendKioskDisableResult(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the whole log file on each poll and searches it for the failure line.
                return new String(Files.readAllBytes(MdmRuntime.getLogger().getLogFile().toPath()))
                        .contains("Unable to remove kiosk mode - result code 1");
            }
        });
    }

    private void sendKioskDisableResult(int result) {
        app.sendBroadcast(new Intent("edm.intent.action.disable.kiosk.mode.result").putExtra("edm.intent.extra.kiosk.mode.result", result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendLicenceStatus(String status) {
        app.sendBroadcast(new Intent("edm.intent.action.license.status").putExtra("edm.intent.extra.license.status", status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The receiver handles each broadcast on its own thread, a little over a second later.
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s from the first check. For example, a condition still false at 10.05
        // s makes the assertTrue below fail the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end);
            // Polls every 100 ms, so a condition is checked about 100 times before the deadline.
            Thread.sleep(100);
        }
    }
}
