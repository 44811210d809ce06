package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies the admin policy Play provisioning needs. Must only be used by a device or profile
 * owner.
 */
class DevicePolicyHelper {
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName adminComponent;

    DevicePolicyHelper(Context context, ComponentName adminComponent) {
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminComponent = adminComponent;
    }

    /**
     * Enables account management for the Google account types, whose accounts provisioning
     * removes (enroller accounts) or adds (work accounts), and for the given account types.
     * @param accountTypes Further account types whose management must be enabled.
     */
    void applyAdminPolicy(List<String> accountTypes) {
        List<String> types = new ArrayList<>(Arrays.asList(
                GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE, GoogleAuthUtil.WORK_ACCOUNT_TYPE));
        types.addAll(accountTypes);

        List<String> disabledTypes =
                Arrays.asList(devicePolicyManager.getAccountTypesWithManagementDisabled());
        for (String type : types) {
            if (disabledTypes.contains(type)) {
                Log.i("dpcsupport", "Enabling account management for " + type);
                devicePolicyManager.setAccountManagementDisabled(adminComponent, type, false);
            }
        }
    }
}
