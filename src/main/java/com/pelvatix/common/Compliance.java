package com.pelvatix.common;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import com.pelvatix.common.JSONWebServices.Enums.PasswordQuality;
import com.pelvatix.common.JSONWebServices.Enums.ReportDeviceLocationSetting;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyPasscode;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyRestrictions;
import com.pelvatix.common.JSONWebServices.Models.DeviceProfile;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.ProfilePolicyPasscode;
import com.pelvatix.mdm.DeviceAdminReceiver;
import com.pelvatix.mdm.LocationUtility;
import com.pelvatix.mdm.MdmRuntime;

import java.util.ArrayList;
import java.util.List;

/**
 * The compliance engine and its checklist: one PolicyItem a policy type, kept in
 * PolicyStore.policyItems.
 */
public class Compliance {
    private static final String logTag = "Compliance";
    private static final String notificationChannel = "compliance";
    private static final int notificationId = 1;
    private static final String ACTION_NOTIFY_APPS_REQUIRED = "com.pelvatix.mdm.ACTION_NOTIFY_APPS_REQUIRED";
    private final Context context;
    private final DevicePolicyManager dpm;

    public Compliance(Context context) {
        this.context = context;
        this.dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Device data is due once the check-in interval has passed since the last successful post.
     */
    public boolean isDeviceDataUpdateRequired() {
        return isDue(ConfigConstants.ConfigKey.SET_PostedLastUpdateMillis);
    }

    /**
     * True once the check-in interval (in hours, 24 when unset) has passed since the time stored
     * under the key.
     */
    static boolean isDue(ConfigConstants.ConfigKey lastDone) {
        String hours = PolicyRegistry.settings.UpdateConfigurationIntervalInHours.getValue();
        long interval = (hours == null || hours.isEmpty() ? 24 : Long.parseLong(hours)) * 3600000L;
        return System.currentTimeMillis() - Long.parseLong(PolicyRegistry.database.getSetting(lastDone)) >= interval;
    }

    public Boolean isInternalStorageEncrypted() {
        int status = dpm.getStorageEncryptionStatus();
        return status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
                || status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER;
    }

    /**
     * External storage shares the device's encryption on the Android versions this client runs on;
     * the vendor policy service reports the SD card's own state.
     */
    public Boolean isExternalStorageEncrypted() {
        if (PolicyRegistry.vendorPolicy != null) {
            return PolicyRegistry.vendorPolicy.isExternalStorageEncrypted();
        }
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
     * The device administrator is to be asked for while the device profile requires it and this
     * app's administrator is not active.
     */
    public boolean isDeviceAdminRequired() {
        DeviceProfile profile = PolicyRegistry.database.getModelStore(DeviceProfile.class).get();
        return Boolean.TRUE.equals(profile.RequireDeviceAdministratorAccess) && !isRegisteredForMdm();
    }

    /**
     * The vendor's security licence (SAFE) can only be activated where the device has the vendor's
     * enterprise SDK.
     */
    public boolean isSafeSupported() {
        return PolicyRegistry.deviceManager.getSamsungKnoxSdkVersion() > 0;
    }

    /**
     * While an activation is pending with the vendor's licence agent, it is left to the agent, whose
     * licence-status broadcast ends it; true while it is pending.
     */
    public boolean handleSafePending() {
        return Boolean.TRUE.equals(PolicyRegistry.settings.KNOXActivationPending.getValue());
    }

    /**
     * Evaluates compliance. NotifyOnly tells the user of any failed item; SilentExceptRequiredItems
     * tells the user only of required apps that are missing.
     */
    public void sync(SyncMode mode) {
        evaluateCompliance(mode == SyncMode.NotifyOnly ? CheckMode.Notify : CheckMode.Silent);
        if (mode == SyncMode.SilentExceptRequiredItems) {
            for (PolicyItem item : PolicyStore.policyItems) {
                if (item.type == PolicyType.RequiredAppsInstalled && item.result == PolicyResult.Failure) {
                    notifyUser("MainActivity", ACTION_NOTIFY_APPS_REQUIRED, "Required apps are not installed. Tap to install them.");
                }
            }
        }
    }

    /**
     * Rebuilds the checklist (PolicyStore.policyItems) from the stored policies and the device's
     * state: one item for each policy that applies. With Notify, a failed item is notified.
     */
    public synchronized void evaluateCompliance(CheckMode mode) {
        ClientDatabase database = PolicyRegistry.database;
        Settings settings = PolicyRegistry.settings;
        DeviceProfile profile = database.getModelStore(DeviceProfile.class).get();
        DevicePolicyPasscode devicePasscode = database.getModelStore(DevicePolicyPasscode.class).get();
        List<PolicyItem> items = new ArrayList<PolicyItem>();

        add(items, PolicyType.EnrollmentPolicy, !Boolean.FALSE.equals(settings.EnrollmentPolicyResult.getValue()));
        if (Boolean.TRUE.equals(profile.RequireDeviceAdministratorAccess)) {
            add(items, PolicyType.DeviceAdministratorActive, isRegisteredForMdm());
        }
        // In a work profile the profile passcode policy is the profile's, and the device passcode
        // policy is its parent's.
        if (AndroidWorkPolicy.isProfileOwner(context)) {
            ProfilePolicyPasscode profilePasscode = database.getModelStore(ProfilePolicyPasscode.class).get();
            if (requiresPasscode(profilePasscode.Quality, profilePasscode.MinLength)) {
                add(items, PolicyType.PasswordSufficient, isPasscodePresent() && isPasscodeCompliant());
            }
            if (requiresPasscode(devicePasscode.passwordQuality, devicePasscode.MinLength)) {
                add(items, PolicyType.ParentPasswordSufficient, isParentPasscodeCompliant());
            }
        } else if (requiresPasscode(devicePasscode.passwordQuality, devicePasscode.MinLength)) {
            add(items, PolicyType.PasswordSufficient, isPasscodePresent() && isPasscodeCompliant());
        }
        List<GroupsApplication> mandatory = new ArrayList<GroupsApplication>();
        for (GroupsApplication application : database.getApplications()) {
            if (Boolean.TRUE.equals(application.Mandatory)) {
                mandatory.add(application);
            }
        }
        if (!mandatory.isEmpty()) {
            boolean installed = true;
            for (GroupsApplication application : mandatory) {
                installed &= !MdmRuntime.getAppManager().isRequired(application);
            }
            add(items, PolicyType.RequiredAppsInstalled, installed);
        }
        if (profile.ReportDeviceLocation == ReportDeviceLocationSetting.Required) {
            add(items, PolicyType.LocationAccessRequired,
                    PermissionUtils.hasLocationPermission(context) && !LocationUtility.getSelectedLocations().isEmpty());
        }
        add(items, PolicyType.PortalCredentialsRequired, !Boolean.TRUE.equals(settings.AuthRequired.getValue())
                || !(TextUtils.isEmpty(settings.RovaPortalUserID.getValue()) || TextUtils.isEmpty(settings.RovaPortalPassword.getValue())));
        add(items, PolicyType.JailBroken, !PolicyRegistry.deviceManager.isJailBroken());
        if (Boolean.TRUE.equals(database.getModelStore(DevicePolicyRestrictions.class).get().EncryptInternalStorage)) {
            add(items, PolicyType.DeviceEncryptionRequired, isInternalStorageEncrypted());
        }
        if (Boolean.TRUE.equals(profile.ReportDeviceUsage)) {
            add(items, PolicyType.ReadDeviceUsage, isUsageAccessGranted());
        }
        add(items, PolicyType.PolicyEnforcementCompleted,
                !"0".equals(database.getSetting(ConfigConstants.ConfigKey.SET_ConfigurationLastUpdatedMillis)));

        PolicyStore.policyItems.clear();
        PolicyStore.policyItems.addAll(items);

        if (mode == CheckMode.Notify) {
            for (PolicyItem item : items) {
                if (item.result == PolicyResult.Failure) {
                    // A passcode that falls short is remedied on the password change prompt.
                    boolean passcode = item.type == PolicyType.PasswordSufficient || item.type == PolicyType.ParentPasswordSufficient;
                    notifyUser(passcode ? "PasswordChange" : "MainActivity", null, "Device failed compliancy, tap to remedy.");
                    break;
                }
            }
        }
    }

    /**
     * Opens the system screen that sets a new password (the action names the profile's or its
     * parent's).
     */
    public void launchPasswordSetup(String action) {
        context.startActivity(new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void requestEncryption() {
        context.startActivity(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static void add(List<PolicyItem> items, PolicyType type, boolean compliant) {
        items.add(new PolicyItem(type, compliant ? PolicyResult.Compliant : PolicyResult.Failure));
    }

    private static boolean requiresPasscode(PasswordQuality quality, Integer minLength) {
        return (quality != null && quality != PasswordQuality.Unspecified) || (minLength != null && minLength > 0);
    }

    private boolean isParentPasscodeCompliant() {
        try {
            return dpm.getParentProfileInstance(DeviceAdminReceiver.getComponentName(context)).isActivePasswordSufficient();
        } catch (SecurityException e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Warn, "isParentPasscodeCompliant", e);
            return false;
        }
    }

    private boolean isUsageAccessGranted() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * One notification for compliance; tapping it opens the given screen with the given action.
     */
    private void notifyUser(String screen, String action, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(action).setClassName(context, "com.pelvatix.mdm.activities." + screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(notificationChannel, "Compliance", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, notificationChannel);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("Compliance")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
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
