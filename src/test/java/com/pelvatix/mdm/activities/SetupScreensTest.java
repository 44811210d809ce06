/*
 * Builds each provisioning screen under Robolectric from the intent it would receive, then checks
 * what the screen starts, returns or stores. setUp fetches the application, the app's admin
 * component and the device policy manager before every test. The helpers build the admin extras
 * bundle, find a screen's setup-wizard navigation bar and put the emulated device into the
 * provisioned, device-owner state. Tests follow one hop at a time: an intent a screen started is
 * read from its shadow, then used to build the next activity or fed back through receiveResult.
 */
package com.pelvatix.mdm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.android.setupwizardlib.SetupWizardLayout;
import com.android.setupwizardlib.view.NavigationBar;
import com.pelvatix.mdm.ApplicationService;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.MdmRuntime;
import com.pelvatix.mdm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The provisioning screens, each started by the intent the setup wizard or the platform sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    /**
     * Shared by adminExtras and the server-list asserts, so the expected value always matches what
     * was sent.
     */
    private static final String SERVER = "https://mdm.example.com";

    private Application app;
    private ComponentName admin;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        admin = DeviceAdminReceiver.getComponentName(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Casts the view found by setup_wizard_layout; on a screen without that id the lookup gives
     * null and getNavigationBar throws a NullPointerException.
     */
    private static NavigationBar navigationBar(Activity screen) {
        return ((SetupWizardLayout) screen.findViewById(R.id.setup_wizard_layout)).getNavigationBar();
    }

    private PersistableBundle adminExtras() {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ApplicationServer", SERVER);
        extras.putString("AccountIdentifier", "ACME");
        extras.putBoolean("RequireUserAuthentication", true);
        extras.putString("account_name", "user@example.com");
        return extras;
    }

    /**
     * Marks setup finished through the global DEVICE_PROVISIONED flag and registers the admin as
     * both active admin and device owner, the state the finishing screens run in after
     * device-owner provisioning.
     */
    private void becomeDeviceOwner() {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);
    }

    @Test
    public void getProvisioningModeReturnsTheModeTheUserChooses() {
        GetProvisioningModeActivity screen = Robolectric.buildActivity(GetProvisioningModeActivity.class,
                new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).setup().get();
        // Before any choice is made, the screen must stay open.
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.do_selection_button).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of -1 makes a missing mode extra fail the comparison instead of matching a
        // real mode constant.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE, shadowOf(screen).getResultIntent()
                .getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
    }

    @Test
    public void addingAnAccountInTheSetupWizardProvisionsAWorkProfileForTheAppsAdmin() {
        // A device already set up, where the user adds a work account; the company has no managed
        // Google Play, so Play services are optional.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        MdmRuntime.initialize(app);
        MdmRuntime.getSettings().AndroidWorkEnabled.setValue(false);
        // Robolectric's package manager resolves no activities by default, so the managed-profile
        // provisioning action is registered here to give the setup screen a handler to find.
        ResolveInfo managedProvisioning = new ResolveInfo();
        managedProvisioning.activityInfo = new ActivityInfo();
        managedProvisioning.activityInfo.packageName = "com.android.managedprovisioning";
        managedProvisioning.activityInfo.name = "com.android.managedprovisioning.ProvisioningActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), managedProvisioning);
        Account account = new Account("user@example.com", "com.google");

        // The setup-wizard extras, is_setup_wizard and the account, go to LaunchActivity; the
        // intent it starts for a result is reused as SetupSyncAuthManagement's launch intent.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(app, LaunchActivity.class)
                .putExtra("is_setup_wizard", true).putExtra("account", account)).setup().get();
        Intent setupIntent = shadowOf(launch).getNextStartedActivityForResult().intent;
        SetupSyncAuthManagement setup = Robolectric.buildActivity(SetupSyncAuthManagement.class, setupIntent).setup().get();
        navigationBar(setup).getNextButton().performClick();

        // Pressing next must start managed-profile provisioning that carries this app's admin, the
        // account to migrate and an admin extras bundle whose account_name is that account's name.
        Intent provisioning = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, provisioning.getAction());
        assertEquals(admin, provisioning.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        assertEquals(account, provisioning.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ACCOUNT_TO_MIGRATE));
        PersistableBundle extras = provisioning.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals("user@example.com", extras.getString("account_name"));

        // Feeding RESULT_OK back from provisioning must make the setup screen report RESULT_OK to
        // its own caller.
        shadowOf(setup).receiveResult(provisioning, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }

    @Test
    public void adminExtrasFromDeviceOwnerProvisioningReachTheEnrollmentSettings() {
        becomeDeviceOwner();
        Intent success = new Intent(DevicePolicyManager.ACTION_PROVISIONING_SUCCESSFUL)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras());

        FinishSyncAuthDeviceOwnerActivity finish = Robolectric.buildActivity(FinishSyncAuthDeviceOwnerActivity.class, success).setup().get();
        // The finish screen must pass account_name from the admin extras to the splash screen as
        // EXTRA_GOOGLE_USER_NAME.
        Intent splashIntent = shadowOf(finish).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splashIntent.getComponent().getClassName());
        assertEquals("user@example.com", splashIntent.getStringExtra("MainActivity.EXTRA_GOOGLE_USER_NAME"));

        // The splash screen started again without extras, as its restart alarm does, still finds them.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(app, SplashScreenActivity.class)).setup();
        // Advances the main looper's clock by five seconds so the splash screen's delayed work
        // runs before the settings are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Fully qualified because android.provider.Settings is imported in this file.
        com.pelvatix.common.Settings settings = MdmRuntime.getSettings();
        assertEquals(SERVER, settings.RovaPortalServerList.getValue());
        assertEquals("ACME", settings.CompanyAccountIdentifier.getValue());
        assertTrue(settings.AuthRequired.getValue());
    }

    @Test
    public void adminPolicyComplianceStoresTheAdminExtrasAndRunsTheInstallForTheSetupWizard() {
        becomeDeviceOwner();
        Intent compliance = new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, adminExtras());

        // No extra looper idling follows setup, so the extras must be stored and the install
        // screen started by the time setup returns.
        CompliancyActivity screen = Robolectric.buildActivity(CompliancyActivity.class, compliance).setup().get();

        com.pelvatix.common.Settings settings = MdmRuntime.getSettings();
        assertEquals(SERVER, settings.RovaPortalServerList.getValue());
        assertEquals("ACME", settings.CompanyAccountIdentifier.getValue());
        assertTrue(settings.AuthRequired.getValue());
        Intent install = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(DeviceInstallActivity.class.getName(), install.getComponent().getClassName());
        // The false default makes a missing In_Setup extra fail the check.
        assertTrue(install.getBooleanExtra("In_Setup", false));

        shadowOf(screen).receiveResult(install, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void theFailureScreensExitResetsTheService() {
        // Built with no intent: the failure screen needs none to offer its exit.
        SetupAuthManagementFailure screen = Robolectric.buildActivity(SetupAuthManagementFailure.class).setup().get();

        navigationBar(screen).getNextButton().performClick();

        Intent reset = shadowOf(app).getNextStartedService();
        assertEquals(ApplicationService.class.getName(), reset.getComponent().getClassName());
        assertEquals(ApplicationService.Actions.RESET, reset.getAction());
        // Each of the four reset flags must be true; the extra's name is the assertion message, so
        // a failure names the missing flag.
        for (String extra : new String[]{"ApplicationService.EXTRA_CANCEL_ALARM", "ApplicationService.EXTRA_DELETE_DATABASE",
                "ApplicationService.EXTRA_DISABLE_WIFI_RECEIVER", "ApplicationService.EXTRA_DISABLE_DEVICE_ADMIN_RECEIVER"}) {
            assertTrue(extra, reset.getBooleanExtra(extra, false));
        }
        assertTrue(screen.isFinishing());
    }
}
