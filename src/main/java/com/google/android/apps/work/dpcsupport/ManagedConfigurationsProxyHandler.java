package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

/**
 * Applies app restrictions sent by the Play Store through the saved admin component. Messages are
 * ignored until enable has stored a component. Requires API 21.
 */
@TargetApi(21)
class ManagedConfigurationsProxyHandler extends Handler {
    private final Context context;

    /**
     * Creates a {@code ManagedConfigurationsProxyHandler}.
     * @param context The {@code Context} in which this handler is running.
     */
    ManagedConfigurationsProxyHandler(Context context) {
        this.context = context;
    }

    /**
     * Gets the DPC component to proxy restrictions through.
     * @return A {@code ComponentName} for the DPC to proxy restrictions through.
     */
    private ComponentName getAdminComponent() {
        // The preferences file name and key must match those written by saveAdminComponent.
        String adminComponentString = context.getSharedPreferences(
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler",
                Context.MODE_PRIVATE).getString(
                "managed_configurations_admin_component", null);

        // Returns null when enable was never called. It also returns null when the stored string
        // has no '/' for unflattenFromString to split on.
        return adminComponentString != null ? ComponentName.unflattenFromString(
                adminComponentString) : null;
    }

    /**
     * Applies application restrictions to a given package through the given DPC.
     * @param admin The {@code ComponentName} of the parent DPC.
     * @param packageName The name of the package to set restrictions on.
     * @param appRestrictionsBundle A {@code Bundle} of restrictions to set.
     */
    private void applyRestrictions(ComponentName admin, String packageName,
            Bundle appRestrictionsBundle) {
        // Missing message data throws out of handleMessage rather than being skipped.
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null.");
        }

        if (appRestrictionsBundle == null) {
            throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
        }

        ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setApplicationRestrictions(admin, packageName, appRestrictionsBundle);

        Log.d("dpcsupport", "Application restrictions set for package " + packageName);
    }

    /**
     * Enables this proxy for a given parent DPC package.
     * @param context The {@code Context} in which the proxy is running.
     * @param admin The {@code ComponentName} of the parent DPC.
     */
    static void enable(Context context, ComponentName admin) {
        saveAdminComponent(context, admin.flattenToString());

        Log.i("dpcsupport", "Enabled application restrictions proxy.");
    }

    /**
     * Saves the DPC component for which the proxy is running.
     * @param context The {@code Context} in which the proxy is running.
     * @param adminComponent A {@code String} representing the {@code ComponentName} for the
     * DPC that the proxy is running for.
     */
    private static void saveAdminComponent(Context context, String adminComponent) {
        // commit writes synchronously, so the component is stored before enable logs and returns.
        context.getSharedPreferences(
                "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler",
                Context.MODE_PRIVATE).edit().putString(
                "managed_configurations_admin_component", adminComponent).commit();
    }

    /**
     * Returns whether or not the caller of the proxy is the Play package.
     * @param uid The integer UID of the caller.
     * @return {@code true} if the caller is the Play package.
     */
    private boolean isCallerPlayStore(int uid) {
        PackageManager packageManager = context.getPackageManager();
        // A null result for an unknown UID counts as not the Play Store.
        String[] packageNames = packageManager.getPackagesForUid(uid);
        boolean isFromPackageStore = false;
        if (packageNames != null) {
            for (String name : packageNames) {
                if (name.equals("com.android.vending")) {
                    isFromPackageStore = true;
                }
            }
        }
        if (!isFromPackageStore) {
            Log.w("dpcsupport",
                    "Proxy caller " + Arrays.toString(packageNames) + " is not Play Store.");
            return false;
        } else {
            try {
                // The package name alone is not enough: the installed Play Store must also carry
                // one of the two known signatures.
                PackageInfo packageInfo = packageManager.getPackageInfo("com.android.vending",
                        PackageManager.GET_SIGNATURES);

                for (Signature signature : packageInfo.signatures) {
                    if (signature.equals(KnownSignatures.SECOND_SIGNATURE) ||
                            signature.equals(KnownSignatures.FIRST_SIGNATURE)) {
                        return true;
                    }
                }

                Log.w("dpcsupport", "Play Store signature doesn't match.");
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                // The Play Store's absence right after its name matched the caller's UID is
                // treated as an illegal state.
                throw new IllegalStateException("Play Store signature not found.");
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        ComponentName adminComponent = getAdminComponent();

        if (adminComponent == null) {
            Log.w("dpcsupport", "Application restrictions proxy is disabled.");

            return;
        }

        // sendingUid identifies the sender. Messages from any other app are dropped without
        // applying restrictions.
        if (!isCallerPlayStore(msg.sendingUid)) {
            return;
        }

        // The message data is expected to carry a "packageName" string and an
        // "applicationRestrictions" bundle.
        String packageName = msg.getData().getString("packageName");
        Bundle appRestrictionsBundle = msg.getData().getBundle("applicationRestrictions");
        applyRestrictions(adminComponent, packageName, appRestrictionsBundle);
    }
}
