/*
 * Looks up the admin app's installed package through the package manager and answers whether its
 * manifest requests given permissions or declares a given service. Each check fetches the package
 * with only the flag it needs, and a missing package or a missing manifest section gives false.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Checks what the admin app declares in its manifest.
 */
class ManifestChecker {
  private static final String TAG = "dpcsupport";

  private final Context context;
  private final ComponentName adminComponent;

  ManifestChecker(Context context, ComponentName adminComponent, DeviceStateHelper deviceState) {
    this.context = context;
    this.adminComponent = adminComponent;
  }

  /**
   * Logs and returns null when the admin package is not installed, so both callers must check for
   * null.
   */
  private PackageInfo getAdminPackageInfo(int flags) {
    try {
      return context.getPackageManager().getPackageInfo(adminComponent.getPackageName(), flags);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Admin package not found: " + adminComponent.getPackageName(), e);
      return null;
    }
  }

  /** True when the admin app requests every one of the given permissions. */
  boolean hasPermissions(String[] permissions) {
    PackageInfo packageInfo = getAdminPackageInfo(PackageManager.GET_PERMISSIONS);
    // A package that requests no permissions has a null array, which counts as missing.
    if (packageInfo == null || packageInfo.requestedPermissions == null) {
      return false;
    }

    List<String> requested = Arrays.asList(packageInfo.requestedPermissions);
    // Stops at the first missing permission, so only that one is logged; an empty array returns
    // true.
    for (String permission : permissions) {
      if (!requested.contains(permission)) {
        Log.e(TAG, "Missing permission in manifest: " + permission);
        return false;
      }
    }
    return true;
  }

  /** True when the admin app declares a service with the given class name. */
  boolean hasService(String className) {
    PackageInfo packageInfo = getAdminPackageInfo(PackageManager.GET_SERVICES);
    if (packageInfo == null || packageInfo.services == null) {
      return false;
    }

    for (ServiceInfo service : packageInfo.services) {
      // ServiceInfo.name holds the fully qualified class name, so the argument must be fully
      // qualified too.
      if (className.equals(service.name)) {
        return true;
      }
    }
    return false;
  }
}
