package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.UserManager;

/**
 * Answers questions about this app's management state on the device.
 */
class DeviceStateHelper {
  private final Context context;
  private final DevicePolicyManager devicePolicyManager;
  private final UserManager userManager;

  DeviceStateHelper(Context context) {
    this.context = context;
    this.devicePolicyManager =
        (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    this.userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
  }

  boolean isDeviceOwner() {
    return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
  }

  boolean isProfileOwner() {
    return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
  }

  /**
   * Apps (here: a Play Services update through the Play Store) can be installed only for a device
   * or profile owner, and only while installing apps is not restricted for the user.
   */
  boolean canInstallApps() {
    return (isDeviceOwner() || isProfileOwner())
        && !userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS);
  }
}
