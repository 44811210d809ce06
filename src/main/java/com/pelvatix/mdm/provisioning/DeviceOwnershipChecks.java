/*
 * Static checks of the device's ownership state. isDeviceProvisioned reads the global
 * DEVICE_PROVISIONED setting. hasDeviceOrProfileOwner asks DevicePolicyManager whether any active
 * admin package is a device or profile owner, and isCurrentAppOwner asks the same about this app's
 * package. The two combined checks are built from these. Both owner checks return false whenever
 * AndroidWorkPolicy.isApi22OrLater is false.
 */
package com.pelvatix.mdm.provisioning;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.pelvatix.common.AndroidWorkPolicy;

import java.util.List;

public class DeviceOwnershipChecks {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isDeviceProvisioned(Context c) {
        // A missing setting defaults to 0 and counts as not provisioned; any nonzero value counts
        // as provisioned.
        return Settings.Global.getInt(c.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    public static boolean isUnmanagedAndUnprovisioned(Context c) {
        // True only when setup has not finished and no active admin is an owner, as on a freshly
        // reset device.
        return !isDeviceProvisioned(c) && !hasDeviceOrProfileOwner(c);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasDeviceOrProfileOwner(Context c) {
        if (!AndroidWorkPolicy.isApi22OrLater(c)) {
            return false;
        }

        DevicePolicyManager dpm = (DevicePolicyManager)
                c.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = dpm.getActiveAdmins();
        // With no active admins the list is null, which is reported as having no owner.
        if (activeAdmins == null) {
            return false;
        }
        for (ComponentName cmp : activeAdmins) {
            String packageName = cmp.getPackageName();
            // Returns at the first active admin that is either device owner or profile owner.
            if (dpm.isDeviceOwnerApp(packageName) || dpm.isProfileOwnerApp(packageName)) {
                return true;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isCurrentAppOwner(Context c) {
        if (!AndroidWorkPolicy.isApi22OrLater(c)) {
            return false;
        }
        DevicePolicyManager dm = (DevicePolicyManager) c.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        String appPackage = c.getPackageName();
        // Either kind of ownership counts; device ownership is checked only when profile ownership
        // is false.
        return dm.isProfileOwnerApp(appPackage)
                || dm.isDeviceOwnerApp(appPackage);
    }

    /**
     * The device owner is this app and the device has finished its setup.
     */
    public static boolean isOwnershipConfirmed(Context c) {
        return isCurrentAppOwner(c) && isDeviceProvisioned(c);
    }
}
