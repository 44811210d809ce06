/*
 * Forwards device-policy requests to a binder service registered under the name "mdm_policy" and
 * turns each reply into a plain return value. Every public method fetches the service proxy
 * through getPolicyService, which caches it in mPolicy. It then makes one remote call, or for the
 * list setters a clear followed by one call per item, and all calls but getPolicyVersion pass the
 * caller's user id from UserHandle.myUserId(). A RemoteException never reaches the caller: it is
 * logged as a warning and replaced by a fallback, which is -1 for the version, 0 for the int
 * getters and false for the boolean methods. Apart from the cached proxy the class holds no state,
 * so its methods need no particular call order.
 */
package com.galmerio.mdm;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import java.util.List;

public class MdmPolicyManager {
    /**
     * Both flags are true on any build whose Build.TYPE is not "user", such as "eng" or
     * "userdebug", so the Log.v trace of each call appears only there. DEBUGGABLE gates the three
     * launcher methods and DEBUG gates the rest, with the same value.
     */
    private static final boolean DEBUGGABLE = (!Build.TYPE.equals("user"));
    private static final boolean DEBUG = (!Build.TYPE.equals("user"));
    
    /**
     * Cached proxy for the policy service. It stays null until getPolicyService gets a non-null
     * result, and while it is null each call repeats the lookup.
     */
    private IMdmPolicyManager mPolicy = null;

    /**
     * Lazy lookup in two steps. ServiceManager.getService fetches the binder registered as
     * "mdm_policy", and the AIDL Stub.asInterface wraps it in a proxy, or returns the local object
     * when the service lives in this same process. Later calls reuse the cached value without
     * another lookup.
     */
    private IMdmPolicyManager getPolicyService() {
        if (this.mPolicy == null) {
            this.mPolicy = IMdmPolicyManager.Stub.asInterface(ServiceManager.getService("mdm_policy"));
        }
        return this.mPolicy;
    }

    /**
     * The only call that carries no component or user id. -1 comes back only when the remote call
     * throws; otherwise the service's own value is returned.
     */
    public int getPolicyVersion() {
        try {
            return getPolicyService().getVersion();
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with policy service", e);
            return -1;
        }
    }

    /**
     * result starts at 0 and is overwritten only by a successful call, so a RemoteException makes
     * this return 0, the same value a service reply of 0 would give. Every int getter in this
     * class follows that pattern.
     */
    public int getBluetoothRestricted(ComponentName componentName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getBluetoothRestricted");
        }
        int result = 0;
        try {
            // UserHandle.myUserId() is the user the calling process runs as, so each request names
            // the caller's own user rather than one chosen by the caller.
            result = getPolicyService().getBluetoothRestricted(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    /**
     * flags is passed through unchanged and the service's boolean is returned. Because false also
     * stands for a failed remote call, a caller cannot tell a refusal from a transport error.
     */
    public boolean setBluetoothRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setBluetoothRestricted");
        }
        try {
            return getPolicyService().setBluetoothRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * PackageInstallObserver extends IPackageInstallObserver.Stub, so the observer is itself a
     * binder the service can call back into this process on. The boolean returned here only
     * reflects the request call.
     */
    public boolean installPackage(ComponentName componentName, Uri uri, PackageInstallObserver packageInstallObserver, int installFlags, String name) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "installPackage");
        }
        try {
            return getPolicyService().installPackage(componentName, uri, packageInstallObserver, installFlags, name, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * A false result can mean either that the service answered false or that the remote call
     * threw.
     */
    public boolean getApplicationEnabledSetting(ComponentName componentName, String packageName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getApplicationEnabledSetting");
        }
        try {
            return getPolicyService().getApplicationEnabledSetting(componentName, packageName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * packageDeleteObserver is a binder stub the service can call back on, and flag is forwarded
     * as given.
     */
    public boolean uninstallPackage(ComponentName componentName, String packageName, PackageDeleteObserver packageDeleteObserver, boolean flag) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "uninstallPackage");
        }
        try {
            return getPolicyService().uninstallPackage(componentName, packageName, packageDeleteObserver, flag, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }
  
    public boolean setApplicationEnabledSetting(ComponentName componentName, String packageName, boolean enabled) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setApplicationEnabledSetting");
        }
        try {
            return getPolicyService().setApplicationEnabledSetting(componentName, packageName, enabled, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Replaces the whole set: one clear call, then one add call per entry in list order, each its
     * own remote call. For ["a", "b"] that is clear, add a, add b; if add b throws, the service
     * keeps only a and false is returned. list must be non-null, because list.size() is read after
     * the clear has run, and an empty list leaves just the clear.
     */
    public boolean setAllowedIncomingPhoneNumbers(ComponentName componentName, List<String> list) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setAllowedIncomingPhoneNumbers");
        }
        try {
            getPolicyService().clearAllowedIncomingNumber(componentName, UserHandle.myUserId());
            int size = list.size();
            for (int index = 0; index < size; index++) {
                getPolicyService().setAllowedIncomingNumber(componentName, list.get(index), UserHandle.myUserId());
            }

            // true means only that no remote call threw; nothing returned by the per-number calls
            // is inspected.
            return true;
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setRecoveryModeRestricted(ComponentName componentName, boolean restricted) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setRecoveryModeRestricted");
        }
        try {
            return getPolicyService().setRecoveryModeRestricted(componentName, restricted, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getFeatureRestricted(ComponentName componentName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getFeatureRestricted");
        }
        int result = 0;
        try {
            result = getPolicyService().getFeatureRestricted(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    public boolean setCaptureRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setCaptureRestricted");
        }
        try {
            return getPolicyService().setCaptureRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Gated by DEBUGGABLE like the other launcher methods. The result is that of whichever service
     * call ran, or false if it threw.
     */
    public boolean setLauncherApp(ComponentName componentName, String packageName) {
        if (DEBUGGABLE) {
            Log.v("MdmPolicyManager", "setLauncherApp");
        }
        try {
            // A null package releases the launcher instead of setting one, the same as
            // releaseLauncherApp.
            if (packageName != null) {
                return getPolicyService().setLauncherApp(componentName, packageName, UserHandle.myUserId());
            }
            return getPolicyService().releaseLauncherApp(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Same clear-then-add sequence as setAllowedIncomingPhoneNumbers, applied to the outgoing set.
     * A failure partway through likewise leaves the entries sent so far and returns false, and a
     * null list is not accepted.
     */
    public boolean setAllowedOutgoingPhoneNumbers(ComponentName componentName, List<String> list) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setAllowedOutgoingPhoneNumbers");
        }
        try {
            getPolicyService().clearAllowedOutgoingNumber(componentName, UserHandle.myUserId());
            int size = list.size();
            for (int i = 0; i < size; i++) {
                getPolicyService().setAllowedOutgoingNumber(componentName, list.get(i), UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setUnknownSourceEnabledSetting(ComponentName componentName, boolean enabled) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setUnknownSourceEnabledSetting");
        }
        try {
            return getPolicyService().setUnknownSourceEnabledSetting(componentName, enabled, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getMdmKeyRestricted(ComponentName componentName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getMdmKeyRestricted");
        }
        int result = 0;
        try {
            result = getPolicyService().getMdmKeyRestricted(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    public boolean setCellularRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setCellularRestricted");
        }
        try {
            return getPolicyService().setCellularRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Unlike the phone-number setters, this one accepts a null list. The clear still runs and true
     * is returned, so passing null empties the set.
     */
    public boolean setDeactivateAdminBlockedPackages(ComponentName componentName, List<String> list) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setDeactivateAdminBlockedPackages");
        }
        try {
            // The clear runs before the null check, so null and an empty list leave the service in
            // the same state.
            getPolicyService().clearDeactivateAdminBlockedPackages(componentName, UserHandle.myUserId());
            if (list == null) {
                return true;
            }
            int size = list.size();
            // Each package is sent in its own remote call. For a list of three, a throw on the
            // second leaves only the first recorded after the clear.
            for (int i = 0; i < size; i++) {
                getPolicyService().setDeactivateAdminBlockedPackages(componentName, list.get(i), UserHandle.myUserId());
            }
            return true;
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Traced under DEBUGGABLE with the launcher calls; like the other int getters it returns 0
     * when the call fails.
     */
    public int getMdmSetLauncherStatus(ComponentName componentName) {
        if (DEBUGGABLE) {
            Log.v("MdmPolicyManager", "getMdmSetLauncherStatus");
        }
        int result = 0;
        try {
            result = getPolicyService().getMdmSetLauncherStatus(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    public boolean setFeatureRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setFeatureRestricted");
        }
        try {
            return getPolicyService().setFeatureRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getMdmUsbRestricted(ComponentName componentName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getMdmUsbRestricted");
        }
        int result = 0;
        try {
            result = getPolicyService().getMdmUsbRestricted(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    public boolean setLocationRequired(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setLocationRequired");
        }
        try {
            return getPolicyService().setLocationRequired(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getMdmWifiRestricted(ComponentName componentName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getMdmWifiRestricted");
        }
        int result = 0;
        try {
            result = getPolicyService().getMdmWifiRestricted(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    public boolean setLocationRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setLocationRestricted");
        }
        try {
            return getPolicyService().setLocationRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getPhoneCallRestricted(ComponentName componentName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getPhoneCallRestricted");
        }
        int result = 0;
        try {
            result = getPolicyService().getPhoneCallRestricted(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    public boolean setMdmKeyRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setMdmKeyRestricted");
        }
        try {
            return getPolicyService().setMdmKeyRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public int getSdcardRestricted(ComponentName componentName) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "getSdcardRestricted");
        }
        int result = 0;
        try {
            result = getPolicyService().getSdcardRestricted(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
        }
        return result;
    }

    public boolean setMdmUsbRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setMdmUsbRestricted");
        }
        try {
            return getPolicyService().setMdmUsbRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Makes the same remote call that setLauncherApp makes for a null package, so both routes
     * reach one service method.
     */
    public boolean releaseLauncherApp(ComponentName componentName) {
        if (DEBUGGABLE) {
            Log.v("MdmPolicyManager", "releaseLauncherApp");
        }
        try {
            return getPolicyService().releaseLauncherApp(componentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setMdmWifiRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setMdmWifiRestricted");
        }
        try {
            return getPolicyService().setMdmWifiRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * flags goes to the service untouched and the service's answer is returned as is.
     */
    public boolean setNativeAppRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setNativeAppRestricted");
        }
        try {
            return getPolicyService().setNativeAppRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    public boolean setPhoneCallRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setPhoneCallRestricted");
        }
        try {
            return getPolicyService().setPhoneCallRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }

    /**
     * Like every flag setter here it makes exactly one remote call, so a failure changes nothing
     * in this object and the caller only sees false.
     */
    public boolean setSdcardRestricted(ComponentName componentName, int flags) {
        if (DEBUG) {
            Log.v("MdmPolicyManager", "setSdcardRestricted");
        }
        try {
            return getPolicyService().setSdcardRestricted(componentName, flags, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w("MdmPolicyManager", "Failed talking with mdm policy service", e);
            return false;
        }
    }
}
