package com.pelvatix.common;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * The compliance engine and its checklist: one PolicyItem a policy type, kept in
 * PolicyStore.policyItems.
 */
public class Compliance {
    private static final String logTag = "Compliance";
    private final Context context;
    private final DevicePolicyManager dpm;

    public Compliance(Context context) {
        this.context = context;
        this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Device data is due once the check-in interval (in hours, 24 when unset) has passed since
     * the last successful post.
     */
    public boolean isDeviceDataUpdateRequired() {
        String hours = PolicyRegistry.settings.UpdateConfigurationIntervalInHours.getValue();
        long interval = (hours == null || hours.isEmpty() ? 24 : Long.parseLong(hours)) * 3600000L;
        long lastPost = Long.parseLong(PolicyRegistry.database.getSetting(ConfigConstants.ConfigKey.SET_PostedLastUpdateMillis));
        return System.currentTimeMillis() - lastPost >= interval;
    }

    public Boolean isInternalStorageEncrypted() {
        int status = dpm.getStorageEncryptionStatus();
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    /**
     * External storage shares the device's encryption on the Android versions this client runs on.
     */
    public Boolean isExternalStorageEncrypted() {
        return isInternalStorageEncrypted();
    }

    public Boolean isRegisteredForMdm() {
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (admin.getPackageName().equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public Boolean isPasscodePresent() {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }

    public Boolean isPasscodeCompliant() {
        try {
            return dpm.isActivePasswordSufficient();
        } catch (SecurityException e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Warn, "isPasscodeCompliant", e);
            return false;
        }
    }
    /**
     * Declared in the order of the server's compliance event ids and of the policy_names array.
     */
    public enum PolicyType {
        EnrollmentPolicy,
        DeviceAdministratorActive,
        PasswordSufficient,
        ParentPasswordSufficient,
        RequiredAppsInstalled,
        LocationAccessRequired,
        PortalCredentialsRequired,
        JailBroken,
        DeviceEncryptionRequired,
        ReadDeviceUsage,
        PolicyEnforcementCompleted;

        public static PolicyType GetValue(int value) {
            return values()[value];
        }
    }

    public enum PolicyResult {
        Compliant, Failure
    }

    public enum SyncMode {
        NotifyOnly, SilentExceptRequiredItems
    }

    public enum CheckMode {
        Silent, Notify
    }

    public static class PolicyItem {
        public PolicyType type;
        public PolicyResult result;

        public PolicyItem(PolicyType type, PolicyResult result) {
            this.type = type;
            this.result = result;
        }
    }
}
