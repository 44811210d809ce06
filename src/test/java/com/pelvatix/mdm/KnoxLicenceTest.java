package com.pelvatix.mdm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pelvatix.common.LicenseHelper;
import com.pelvatix.common.PolicyRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The Knox licence as the platform's licence-status broadcast reports it to the app's receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxLicenceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MdmRuntime.initialize(app);
    }

    @Test
    public void onlyASuccessfulLicenceBroadcastActivatesTheLicence() throws Exception {
        sendLicenceStatus("fail");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MdmRuntime.getSettings().SAFEPending.getValue();
            }
        });
        // the receiver's thread has gone on past the failure
        Thread.sleep(500);
        assertFalse(MdmRuntime.getDevice().isKnoxActivated());

        sendLicenceStatus("success");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LicenseHelper.isActivated();
            }
        });
        assertTrue(MdmRuntime.getDevice().isKnoxActivated());
    }

    @Test
    public void aFailedKioskDisableResultIsNotTakenForSuccess() throws Exception {
        PolicyRegistry.kioskEnabled = true;
        sendKioskDisableResult(1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
