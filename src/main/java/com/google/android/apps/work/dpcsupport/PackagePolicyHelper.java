package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * Keeps the packages that Play provisioning needs installed and visible for this user. Does
 * nothing unless this app is a device or profile owner.
 */
class PackagePolicyHelper {
    private static final String[] requiredPackages = new String[]{
        "com.android.vending",
        "com.google.android.gms",
        "com.google.android.gsf"
    };

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final DeviceStateHelper deviceState;

    PackagePolicyHelper(Context context) {
        this.context = context;
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.deviceState = new DeviceStateHelper(context);
    }

    /**
     * Gets this app's active admin component.
     * @return The {@code ComponentName} of the admin in this package, or null if none is active.
     */
    private ComponentName getOwnAdmin() {
        List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(context.getPackageName())) {
                    return admin;
                }
            }
        }
        return null;
    }

    /**
     * Re-enables a required system package that is not installed for this user, and unhides a
     * hidden one. A package missing from the device is left to the version checks.
     */
    void enforcePolicies() {
        if (!deviceState.isDeviceOwner() && !deviceState.isProfileOwner()) {
            Log.i("dpcsupport", "Not device or profile owner, package policies not enforced.");
            return;
        }

        ComponentName admin = getOwnAdmin();
        if (admin == null) {
            Log.w("dpcsupport", "No active admin found, package policies not enforced.");
            return;
        }

        for (String packageName : requiredPackages) {
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                        packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);

                if ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                    Log.i("dpcsupport", "Enabling " + packageName);
                    devicePolicyManager.enableSystemApp(admin, packageName);
                }

                if (devicePolicyManager.isApplicationHidden(admin, packageName)) {
                    Log.i("dpcsupport", "Unhiding " + packageName);
                    devicePolicyManager.setApplicationHidden(admin, packageName, false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("dpcsupport", "Package not found: " + packageName);
            }
        }
    }
}
