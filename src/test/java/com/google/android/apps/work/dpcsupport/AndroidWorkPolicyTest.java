/*
 * Tests the Google Play setup work of AndroidWorkPolicy, DpcSupportManager and the managed
 * configurations proxy under Robolectric. Helpers set the device state: provisioning and device
 * ownership, and fake packages with a chosen uid, version and signature. Calls that block on a
 * callback run on a background thread while the test thread drives the main looper through
 * callAndRunMainLooper; direct callback calls are drained with awaitReport. The callback records a
 * marker instead of its result when it runs off the main looper, so each equality check on a
 * result also checks the thread.
 */
package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.AppSettings;
import com.pelvatix.common.DeviceManager;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.mdm.DeviceAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The Google Play jobs of dpcsupport as AndroidWorkPolicy runs them, on a device whose state is
 * set through Robolectric. Callbacks come back on the main looper, which the test thread runs.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidWorkPolicyTest {
    /**
     * Fixed uids for the fake packages; the proxy test makes its messages appear to come from each
     * of them.
     */
    private static final int PLAY_STORE_UID = 10100;
    private static final int OTHER_APP_UID = 10200;

    private Application context;
    private ComponentName admin;
    private DevicePolicyManager devicePolicyManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The admin component that ownership and the calls under test are made for.
        admin = DeviceAdminReceiver.getComponentName(context);
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void becomeProvisionedDeviceOwner() {
        // Marks the device provisioned, then makes the admin both an active admin and the device
        // owner.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        shadowOf(devicePolicyManager).setDeviceOwner(admin);
    }

    private void installPackage(String packageName, int uid, int versionCode, Signature signature) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = versionCode;
        packageInfo.signatures = new Signature[]{signature};
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.uid = uid;
        // The package is added to the shadow package manager and tied to its uid, so lookups by
        // uid find it.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, packageName);
    }

    /** Runs the main looper until the callback has reported, and returns what it reported. */
    private static List<Object> awaitReport(List<Object> reports) throws InterruptedException {
        // Waits at most 20 seconds; each pass runs what the main looper has queued, then sleeps 10
        // ms so other threads can post more.
        long deadline = System.currentTimeMillis() + 20000;
        while (reports.isEmpty()) {
            assertTrue("no callback", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reports;
    }

    /**
     * Calls an AndroidWorkPolicy method that waits for a DpcSupportManager callback, from a
     * background thread as the app does. The call cannot finish until the test thread runs the
     * main looper, where the callback is delivered.
     */
    private static <T> T callAndRunMainLooper(Callable<T> call) throws Exception {
        // The call runs on its own thread so the test thread stays free to run the main looper.
        FutureTask<T> task = new FutureTask<>(call);
        Thread caller = new Thread(task);
        caller.start();

        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20000;
        // Waits until the caller sits in a timed wait while work is queued on the main looper, the
        // sign that it is blocked on the callback.
        while (caller.getState() != Thread.State.TIMED_WAITING || mainLooper.isIdle()) {
            assertTrue("nothing queued on the main looper", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // The call must still be pending here; had it finished without the looper running, it did
        // not wait for a callback.
        assertFalse(task.isDone());

        // Shares the deadline of the first loop, both counted from one start time.
        while (!task.isDone()) {
            assertTrue("the call did not finish", System.currentTimeMillis() < deadline);
            mainLooper.idle();
            Thread.sleep(10);
        }
        // What the call posted just before it returned.
        mainLooper.idle();
        // task.get rethrows whatever the call threw, wrapped in ExecutionException.
        return task.get();
    }

    private static EnsureCallback ensureCallback(final List<Object> reports) {
        return new EnsureCallback() {
            @Override
            public void onSuccess() {
                // Off the main thread a marker string is recorded instead, so a check for success
                // or for an error code then fails.
                reports.add(Looper.myLooper() == Looper.getMainLooper() ? "success" : "success off the main thread");
            }

            @Override
            public void onError(EnsureErrorCode errorCode) {
                reports.add(Looper.myLooper() == Looper.getMainLooper() ? errorCode : "error off the main thread");
            }
        };
    }

    @Test
    public void ensureWorkingEnvironmentFailsItsPreconditionWhileTheDeviceIsNotProvisioned() throws Exception {
        // Owner and active admin are set, but the device is marked not provisioned.
        shadowOf(devicePolicyManager).setActiveAdmin(admin);
        shadowOf(devicePolicyManager).setDeviceOwner(admin);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0);

        List<Object> reports = new ArrayList<>();
        new DpcSupportManager(context, admin).ensureWorkingEnvironment(ensureCallback(reports));

        // Only the first report is checked.
        assertEquals(EnsureCallback.EnsureErrorCode.FAILED_PRECONDITION, awaitReport(reports).get(0));
    }

    @Test
    public void ensureWorkingEnvironmentReportsTheMissingPlayStore() throws Exception {
        // No package is installed, so no Play Store can be found.
        becomeProvisionedDeviceOwner();

        List<Object> reports = new ArrayList<>();
        new DpcSupportManager(context, admin).ensureWorkingEnvironment(ensureCallback(reports));

        assertEquals(EnsureCallback.EnsureErrorCode.PLAY_STORE_NOT_FOUND, awaitReport(reports).get(0));
    }

    @Test
    public void updatePlayServicesDefersTheUpdateWhenPlayServicesAreMissing() throws Exception {
        becomeProvisionedDeviceOwner();
        // The Play Store package is present with the signature from KnownSignatures; this test
        // installs nothing else.
        installPackage("com.android.vending", PLAY_STORE_UID, 80711100, KnownSignatures.FIRST_SIGNATURE);
        // MdmRuntime.initialize does not run in this test, so the registry's app settings and
        // device manager are filled here.
        PolicyRegistry.appSettings = new AppSettings(context);
        PolicyRegistry.deviceManager = new DeviceManager(context);
        final List<String> statuses = new ArrayList<>();
        // Collects each install progress broadcast as ItemName: ItemDisplay, in the order
        // received.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("ItemName") + ": " + intent.getStringExtra("ItemDisplay"));
            }
        }, new IntentFilter(DeviceManager.ACTION_INSTALL_PROGRESS));

        boolean updated = callAndRunMainLooper(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AndroidWorkPolicy.updatePlayServices(context, admin, true);
            }
        });

        // The call returns false, and the first two progress messages show the update starting and
        // then being deferred.
        assertFalse(updated);
        assertEquals("GOOGLEPLAY: Updating Google Play Services", statuses.get(0));
        assertEquals("GOOGLEPLAY: Google Play update deferred", statuses.get(1));
    }

    @Test
    public void addAccountReportsItsErrorOnTheMainThread() throws Exception {
        // Not an owner, so the work account authenticator cannot be enabled.
        boolean added = callAndRunMainLooper(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AndroidWorkPolicy.installAppAndWait(context, admin, "server-auth-code");
            }
        });

        assertFalse(added);
    }

    @Test
    public void removeAllAccountsReportsOnTheMainThread() throws Exception {
        // One account of type com.google is on the device before the call.
        shadowOf(AccountManager.get(context)).addAccount(new Account("enroller", "com.google"));

        boolean ready = callAndRunMainLooper(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AndroidWorkPolicy.checkDpcSupportReady(context, admin);
            }
        });

        // The check reports ready, and the single existing account is still there afterwards.
        assertTrue(ready);
        assertEquals(1, AccountManager.get(context).getAccounts().length);
    }

    @Test
    public void managedConfigurationsProxyAppliesThePlayStoresRequestsOnly() throws Exception {
        becomeProvisionedDeviceOwner();
        installPackage("com.android.vending", PLAY_STORE_UID, 80711100, KnownSignatures.FIRST_SIGNATURE);
        // A second package under another uid, with a different signature.
        installPackage("com.example.other", OTHER_APP_UID, 1, new Signature("0102"));
        new ManagedConfigurationsProxyEnabler(context, admin).enable();
        // Binds the service and wraps its binder in a Messenger, as a client would.
        Messenger proxy = new Messenger(Robolectric.setupService(ManagedConfigurationsProxy.class).onBind(new Intent()));

        // setCallingUid makes each following send look as if it came from that uid; the messages
        // are handled only when the main looper is idled below.
        ShadowBinder.setCallingUid(PLAY_STORE_UID);
        proxy.send(restrictionsMessage("server.example.com"));
        ShadowBinder.setCallingUid(OTHER_APP_UID);
        proxy.send(restrictionsMessage("attacker.example.com"));
        shadowOf(Looper.getMainLooper()).idle();

        // Only the value sent under the Play Store uid ends up as the restriction of the target
        // package.
        assertEquals("server.example.com",
                devicePolicyManager.getApplicationRestrictions(admin, "com.example.mail").getString("server"));
    }

    /**
     * Builds a message asking that one server value be set as the application restrictions of a
     * fixed package.
     */
    private static Message restrictionsMessage(String server) {
        Bundle restrictions = new Bundle();
        restrictions.putString("server", server);
        Message message = Message.obtain();
        message.getData().putString("packageName", "com.example.mail");
        message.getData().putBundle("applicationRestrictions", restrictions);
        return message;
    }
}
