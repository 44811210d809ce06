/*
 * Checks that policies reach the MdmPolicyService registered as the "mdm_policy" binder service: a
 * downloaded configuration, device-owner policies, hotspot settings across two downloads,
 * installing and removing an APK, and the kiosk launcher. Each test acts through the app
 * (RovaWebServiceCalls, MdmRuntime, AppInstaller, PolicyRegistry) and then reads what the service
 * recorded through its getters. The service object is static and shared by every test, and setUp
 * registers it again before MdmRuntime is initialized.
 */
package com.pelvatix.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.UserManager;

import com.galmerio.mdm.IMdmPolicyManager;
import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.common.RovaWebServiceCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import stubs.device.MdmPolicyService;
import stubs.server.MdmServer;

/**
 * The vendor device policy, through the stand-in "mdm_policy" service registered as the device
 * would have it.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorPolicyTest {
    // One service for the process, as on a device: the policy client keeps the binder it looked up.
    private static final MdmPolicyService service = new MdmPolicyService(7);
    /**
     * The application, set in setUp and used to build admin components and query system services.
     */
    private Application app;

    @Before
    public void setUp() {
        // Registered before MdmRuntime.initialize in every test, and always the same static
        // instance.
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, service);
        app = RuntimeEnvironment.getApplication();
        MdmRuntime.initialize(app);
    }

    @Test
    public void downloadedConfigurationIsAppliedThroughTheVendorService() throws Exception {
        // Three packages are installed. com.example.mail, which the whitelist names, is left out.
        install("com.example.games", "com.example.notes", "com.example.other");
        MdmServer server = new MdmServer(new File("stubs/server/data"));
        server.start(0);
        try {
            // Portal credentials come before register, which enrolls the device with them.
            MdmRuntime.getSettings().RovaPortalUserID.setValue("user1");
            MdmRuntime.getSettings().RovaPortalPassword.setValue("secret1");
            RovaClientController controller = new RovaClientController(server.getBaseUrl());
            // A null result means registration was refused. The encryption key is stored next,
            // before the configuration download.
            assertNotNull(RovaWebServiceCalls.register(controller));
            MdmRuntime.getSettings().EncryptionKey.setValue(RovaWebServiceCalls.getEncryptionKey(controller).EncryptionKey);
            // The policy asserts come after the server stops, so the configuration must already be
            // applied when this call returns.
            assertNotNull(RovaWebServiceCalls.getConfiguration(controller));
        } finally {
            server.stop();
        }

        // AllowNonMarketApps false; RequireDeviceAdministratorAccess true
        assertFalse(service.isUnknownSourcesEnabled());
        // Only this app's package is blocked from deactivating the admin.
        assertEquals(Collections.singletonList(app.getPackageName()), service.getDeactivateAdminBlockedPackages());
        // com.example.games is blacklisted; com.example.notes and com.example.mail are the whitelist
        assertFalse(enabled("com.example.games"));
        // com.example.other is neither blacklisted nor whitelisted, and it ends up disabled.
        assertFalse(enabled("com.example.other"));
        assertTrue(enabled("com.example.notes"));
        // The app's own package stays enabled, although the whitelist does not name it.
        assertTrue(enabled(app.getPackageName()));
    }

    @Test
    public void screenShotAndAppVerificationFollowTheirOwnKeysOnADeviceOwner() throws Exception {
        ComponentName admin = DeviceAdminReceiver.getComponentName(app);
        // Active admin and device owner are both set, so the owner-only policies have an owner to
        // apply to.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        // Screenshots are turned off and AllowNonVerifiedApps is added in a single replacement.
        // The call throws if the text is not in the configuration.
        MdmServer server = new MdmServer(StartApp.serverData("\"AllowScreenShot\": true", "\"AllowScreenShot\": false, \"AllowNonVerifiedApps\": true"));
        server.start(0);
        try {
            // register enrolls the device and returns the controller used for the download.
            assertNotNull(RovaWebServiceCalls.getConfiguration(StartApp.register(server)));
        } finally {
            server.stop();
        }
        // bit 2 of the capture restrictions: no screenshots
        assertEquals(2, service.getCaptureRestricted() & 2);

        // as the app's start applies the owner policies (SplashScreenActivity)
        DeviceAdminReceiver.applyOwnerPolicies(app);
        // With AllowNonVerifiedApps true, applying the owner policies leaves the verify-apps user
        // restriction unset.
        assertFalse(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.ENSURE_VERIFY_APPS));
    }

    @Test
    public void hotspotTurnedOffByOneConfigurationIsTurnedOnByTheNext() throws Exception {
        // PersonalHotspot 0 is added after AllowUSB, in a copy of the data that this test alone
        // owns.
        File data = StartApp.serverData("\"AllowUSB\": true,", "\"AllowUSB\": true, \"PersonalHotspot\": 0,");
        MdmServer server = new MdmServer(data);
        server.start(0);
        try {
            RovaClientController controller = StartApp.register(server);
            assertNotNull(RovaWebServiceCalls.getConfiguration(controller));
            // bit 8 of the Wi-Fi restrictions: hotspot off
            assertEquals(8, wifiRestrictions() & 8);

            // The running server's data directory is edited in place, and the next download is
            // expected to carry PersonalHotspot 1.
            StartApp.editConfiguration(data, "\"PersonalHotspot\": 0", "\"PersonalHotspot\": 1");
            assertNotNull(RovaWebServiceCalls.getConfiguration(controller));
            // The second configuration clears bit 8 that the first one set.
            assertEquals(0, wifiRestrictions() & 8);
        } finally {
            server.stop();
        }
    }

    @Test
    public void managedAppIsInstalledAndRemovedThroughTheObservers() throws Exception {
        File apk = new File(app.getCacheDir(), "reader.apk");
        // The file holds only the bytes 'P' 'K', the start of a zip header.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});

        long start = System.currentTimeMillis();
        // Installs the file named by the path, with null as the second argument, and must report
        // success.
        assertTrue(MdmRuntime.getVendorPolicy().installLocalApk(apk.getPath(), null));
        // the install observer ends the wait, well before its one-minute limit
        assertTrue(System.currentTimeMillis() - start < 30000);
        // The service records the installed file by its name.
        assertTrue(service.getInstalled().contains("reader.apk"));

        AppInstaller.uninstall("com.example.reader");
        // Uninstalling by package name reaches the service's uninstalled list.
        assertTrue(service.getUninstalled().contains("com.example.reader"));
    }

    @Test
    public void kioskAssignmentSetsAndReleasesTheLauncher() {
        DevicePolicyAppLock lock = new DevicePolicyAppLock();
        lock.Identifier = "com.example.kiosk";
        // The saved app lock is what onConfigurationApplied reads back to choose the launcher app.
        MdmRuntime.getDatabase().getModelStore(DevicePolicyAppLock.class).save(lock);
        PolicyRegistry.deviceManager.onConfigurationApplied();
        assertEquals("com.example.kiosk", service.getLauncherApp());

        // With the lock store emptied, applying again releases the launcher to null.
        MdmRuntime.getDatabase().getModelStore(DevicePolicyAppLock.class).clear();
        PolicyRegistry.deviceManager.onConfigurationApplied();
        assertNull(service.getLauncherApp());
    }

    private void install(String... packageNames) {
        for (String packageName : packageNames) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            // Only a package name is given, which is enough for the package manager to list the
            // package.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private int wifiRestrictions() throws Exception {
        // The admin component is built from DeviceAdminReceiver, the same way enabled() builds it.
        return service.getMdmWifiRestricted(new ComponentName(app, DeviceAdminReceiver.class), 0);
    }

    private boolean enabled(String packageName) throws Exception {
        return service.getApplicationEnabledSetting(new ComponentName(app, DeviceAdminReceiver.class), packageName, 0);
    }
}
