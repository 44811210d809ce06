package com.pelvatix.common;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvatix.mdm.DeviceAdminReceiver;

/**
 * Turns the lock screen on or off for this app's admin.
 */
public class KeyguardHelper {
    private final Context context;

    public KeyguardHelper(Context context) {
        this.context = context;
    }

    /**
     * A device owner turns the keyguard itself off or on; any other admin can only turn off all
     * of the keyguard's features or give them back.
     */
    @TargetApi(23)
    public void setKeyguardEnabled(boolean enabled) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = DeviceAdminReceiver.getComponentName(context);

        if (AndroidWorkPolicy.isDeviceOwner(context))
            devicePolicyManager.setKeyguardDisabled(admin, !enabled);
        else
            devicePolicyManager.setKeyguardDisabledFeatures(admin, enabled ? DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_NONE : DevicePolicyManager.KEYGUARD_DISABLE_FEATURES_ALL);
    }
}
