package com.pelvatix.mdm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.ConfigConstants;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyRestrictions;
import com.pelvatix.common.JSONWebServices.Models.DeviceProfile;
import com.pelvatix.mdm.activities.ManagedProfileActivity;
import com.pelvatix.mdm.activities.UnmanagedProfileActivity;

/**
 * The app's device administrator: the component every device-policy call names.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdminReceiver.class);
    }

    /**
     * Makes sure the receiver is enabled, so the install can ask the user to activate it.
     */
    public static void initialize(Context context) {
        AndroidWorkPolicy.setComponentEnabled(context, getComponentName(context), true);
    }

    /**
     * As device or profile owner, applies the stored restrictions, app restrictions and app lists.
     */
    public static void applyOwnerPolicies(Context context) {
        ComponentName admin = getComponentName(context);
        DevicePolicyRestrictions restrictions = MdmRuntime.getDatabase().getModelStore(DevicePolicyRestrictions.class).get();
        AndroidWorkPolicy.setPolicySettings(restrictions, context, admin);
        AndroidWorkPolicy.applyAppRestrictions(context, admin);
        AndroidWorkPolicy.applyAppBlacklistWhitelist(context, admin, restrictions);
    }

    /**
     * In the new work profile: set the profile up, then ask the personal profile for the portal
     * credentials through ManagedProfileActivity's initialize action.
     */
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        refreshAdminState(context);
        if (AndroidWorkPolicy.isProfileOwner(context)) {
            Intent initialize = new Intent("ManagedProfileActivity.ACTION_INITIALIZE");
            initialize.setComponent(ManagedProfileActivity.getComponentName(context));
            initialize.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(initialize);
        }
    }

    /**
     * As profile owner: the profile is named and enabled, the app's two cross-profile actions reach
     * the personal profile, and of the two profile screens only ManagedProfileActivity answers here.
     */
    public static void refreshAdminState(Context context) {
        if (AndroidWorkPolicy.isProfileOwner(context)) {
            ComponentName admin = getComponentName(context);
            AndroidWorkPolicy.enableProfile(context, admin);
            AndroidWorkPolicy.addCrossProfileIntentFilters(context, admin);
            AndroidWorkPolicy.setComponentEnabled(context, ManagedProfileActivity.getComponentName(context), true);
            AndroidWorkPolicy.setComponentEnabled(context, UnmanagedProfileActivity.getComponentName(context), false);
        }
    }

    /**
     * Records whether the user turned location reporting off, and as device owner applies the
     * device profile's location setting.
     */
    public static void updateLocationTracking(Context context, boolean userDisabled) {
        MdmRuntime.getDatabase().setFlag(ConfigConstants.Flag.FLG_UserDisabledLocationReporting, userDisabled);
        DeviceProfile profile = MdmRuntime.getDatabase().getModelStore(DeviceProfile.class).get();
        if (profile.ReportDeviceLocation != null) {
            AndroidWorkPolicy.setLocationSetting(profile.ReportDeviceLocation, context, getComponentName(context));
        }
    }
}
