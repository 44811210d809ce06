// Stand-in for the device's vendor policy service "mdm_policy" (the firmware's own service can't be had here).
// It keeps the restriction state it is set to and calls the install and delete observers back.
package stubs.device;

import android.content.ComponentName;
import android.net.Uri;

import com.galmerio.mdm.IMdmPolicyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mdm.packages.observer.IPackageDeleteObserver;
import mdm.packages.observer.IPackageInstallObserver;

public class MdmPolicyService extends IMdmPolicyManager.Stub {
    /** The platform's result codes for a finished install or delete. */
    public static final int INSTALL_SUCCEEDED = 1;
    public static final int DELETE_SUCCEEDED = 1;
    private static final long CALLBACK_DELAY_MILLIS = 200;

    private final int version;
    private int bluetooth, capture, cellular, feature, key, usb, wifi, nativeApp, phoneCall, sdcard;
    private int locationRequired, locationRestricted;
    private boolean recoveryModeRestricted, unknownSourcesEnabled = true;
    private String launcherApp;
    private final Map<String, Boolean> enabled = new HashMap<String, Boolean>();
    private final List<String> incomingNumbers = new ArrayList<String>();
    private final List<String> outgoingNumbers = new ArrayList<String>();
    private final List<String> deactivateAdminBlocked = new ArrayList<String>();
    private final List<String> installed = new ArrayList<String>();
    private final List<String> uninstalled = new ArrayList<String>();

    public MdmPolicyService(int version) {
        this.version = version;
    }

    public synchronized String getLauncherApp() {
        return launcherApp;
    }

    public synchronized int getCaptureRestricted() {
        return capture;
    }

    public synchronized boolean isUnknownSourcesEnabled() {
        return unknownSourcesEnabled;
    }

    public synchronized List<String> getDeactivateAdminBlockedPackages() {
        return new ArrayList<String>(deactivateAdminBlocked);
    }

    /** The names of the package files installed. */
    public synchronized List<String> getInstalled() {
        return new ArrayList<String>(installed);
    }

    public synchronized List<String> getUninstalled() {
        return new ArrayList<String>(uninstalled);
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public synchronized int getBluetoothRestricted(ComponentName admin, int userId) {
        return bluetooth;
    }

    @Override
    public synchronized boolean setBluetoothRestricted(ComponentName admin, int flags, int userId) {
        bluetooth = flags;
        return true;
    }

    /**
     * The observer hears of the install a moment later, from another thread, as a device's
     * installer reports it.
     */
    @Override
    public synchronized boolean installPackage(ComponentName admin, Uri packageUri, final IPackageInstallObserver observer,
            int installFlags, final String name, int userId) {
        // Every install is reported to the observer as succeeded, whether or not the file at
        // packageUri exists. The file is never read. A device's installer, by contrast, reports a
        // failure code for a package it cannot install.
        installed.add(name);
        callBack(new Runnable() {
            @Override
            public void run() {
                try {
                    observer.packageInstalled(name, INSTALL_SUCCEEDED);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return true;
    }

    /** A package this service never disabled counts as enabled. */
    @Override
    public synchronized boolean getApplicationEnabledSetting(ComponentName admin, String packageName, int userId) {
        return !Boolean.FALSE.equals(enabled.get(packageName));
    }

    @Override
    public synchronized boolean uninstallPackage(ComponentName admin, final String packageName, final IPackageDeleteObserver observer,
            boolean flag, int userId) {
        // Every delete is reported as succeeded, even for a package this service never installed.
        // The platform's package deletion, by contrast, reports a failure code for a package that
        // is not on the device.
        uninstalled.add(packageName);
        enabled.remove(packageName);
        callBack(new Runnable() {
            @Override
            public void run() {
                try {
                    observer.packageDeleted(packageName, DELETE_SUCCEEDED);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return true;
    }

    @Override
    public synchronized boolean setApplicationEnabledSetting(ComponentName admin, String packageName, boolean enable, int userId) {
        enabled.put(packageName, enable);
        return true;
    }

    @Override
    public synchronized void clearAllowedIncomingNumber(ComponentName admin, int userId) {
        incomingNumbers.clear();
    }

    @Override
    public synchronized void setAllowedIncomingNumber(ComponentName admin, String number, int userId) {
        incomingNumbers.add(number);
    }

    @Override
    public synchronized boolean setRecoveryModeRestricted(ComponentName admin, boolean restricted, int userId) {
        recoveryModeRestricted = restricted;
        return true;
    }

    @Override
    public synchronized int getFeatureRestricted(ComponentName admin, int userId) {
        return feature;
    }

    @Override
    public synchronized boolean setCaptureRestricted(ComponentName admin, int flags, int userId) {
        capture = flags;
        return true;
    }

    @Override
    public synchronized boolean setLauncherApp(ComponentName admin, String packageName, int userId) {
        launcherApp = packageName;
        return true;
    }

    @Override
    public synchronized boolean releaseLauncherApp(ComponentName admin, int userId) {
        launcherApp = null;
        return true;
    }

    @Override
    public synchronized void clearAllowedOutgoingNumber(ComponentName admin, int userId) {
        outgoingNumbers.clear();
    }

    @Override
    public synchronized void setAllowedOutgoingNumber(ComponentName admin, String number, int userId) {
        outgoingNumbers.add(number);
    }

    @Override
    public synchronized boolean setUnknownSourceEnabledSetting(ComponentName admin, boolean enable, int userId) {
        unknownSourcesEnabled = enable;
        return true;
    }

    @Override
    public synchronized int getMdmKeyRestricted(ComponentName admin, int userId) {
        return key;
    }

    @Override
    public synchronized boolean setCellularRestricted(ComponentName admin, int flags, int userId) {
        cellular = flags;
        return true;
    }

    @Override
    public synchronized void clearDeactivateAdminBlockedPackages(ComponentName admin, int userId) {
        deactivateAdminBlocked.clear();
    }

    @Override
    public synchronized void setDeactivateAdminBlockedPackages(ComponentName admin, String packageName, int userId) {
        deactivateAdminBlocked.add(packageName);
    }

    /** 1 while a launcher is set. */
    @Override
    public synchronized int getMdmSetLauncherStatus(ComponentName admin, int userId) {
        return launcherApp != null ? 1 : 0;
    }

    @Override
    public synchronized boolean setFeatureRestricted(ComponentName admin, int flags, int userId) {
        feature = flags;
        return true;
    }

    @Override
    public synchronized int getMdmUsbRestricted(ComponentName admin, int userId) {
        return usb;
    }

    @Override
    public synchronized boolean setLocationRequired(ComponentName admin, int flags, int userId) {
        locationRequired = flags;
        return true;
    }

    @Override
    public synchronized int getMdmWifiRestricted(ComponentName admin, int userId) {
        return wifi;
    }

    @Override
    public synchronized boolean setLocationRestricted(ComponentName admin, int flags, int userId) {
        locationRestricted = flags;
        return true;
    }

    @Override
    public synchronized int getPhoneCallRestricted(ComponentName admin, int userId) {
        return phoneCall;
    }

    @Override
    public synchronized boolean setMdmKeyRestricted(ComponentName admin, int flags, int userId) {
        key = flags;
        return true;
    }

    @Override
    public synchronized int getSdcardRestricted(ComponentName admin, int userId) {
        return sdcard;
    }

    @Override
    public synchronized boolean setMdmUsbRestricted(ComponentName admin, int flags, int userId) {
        usb = flags;
        return true;
    }

    @Override
    public synchronized boolean setMdmWifiRestricted(ComponentName admin, int flags, int userId) {
        wifi = flags;
        return true;
    }

    @Override
    public synchronized boolean setNativeAppRestricted(ComponentName admin, int flags, int userId) {
        nativeApp = flags;
        return true;
    }

    @Override
    public synchronized boolean setPhoneCallRestricted(ComponentName admin, int flags, int userId) {
        phoneCall = flags;
        return true;
    }

    @Override
    public synchronized boolean setSdcardRestricted(ComponentName admin, int flags, int userId) {
        sdcard = flags;
        return true;
    }

    private static void callBack(final Runnable callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(CALLBACK_DELAY_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                callback.run();
            }
        }.start();
    }
}
