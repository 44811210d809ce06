package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Utility class for checking whether or not Play APKs are up to date.
 */
class PlayVersionChecker {
    private PackageManager packageManager;

    /**
     * Creates a {@code PlayVersionChecker}.
     * @param context The {@code Context} in which this instance is running.
     */
    PlayVersionChecker(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /**
     * Gets whether or not the currently installed Play Services is up to date.
     * @return {@code true} if Play Services is up to date, {@code false} if it needs to be updated.
     * @throws PackageManager.NameNotFoundException If Play Services is not installed.
     */
    boolean isPlayServicesUpToDate() throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when Play Services is absent, which PlayProvisioner reports
        // as PLAY_SERVICES_NOT_FOUND.
        int actualVersion = packageManager.getPackageInfo("com.google.android.gms", 0).versionCode;
        // The required version is never below 11200000, and a larger client version raises it.
        int requiredVersion = Math.max(DpcSupportManager.MIN_PLAY_SERVICES_VERSION, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        String logMessage = String.format(
                "Play Services required version %d, actual version %d.",
                requiredVersion, actualVersion);

        // An installed version equal to the required one counts as up to date.
        if (actualVersion >= requiredVersion) {
            Log.d("dpcsupport", logMessage + " Does not need update.");

            return true;
        }

        Log.d("dpcsupport", logMessage + " Needs update.");
        return false;
    }

    /**
     * Gets whether or not the currently installed Play Store is up to date.
     * @return {@code true} if the Play Store is up to date, {@code false} if it needs
     * to be updated.
     * @throws PackageManager.NameNotFoundException If the Play Store is not installed.
     */
    boolean isPlayStoreUpToDate() throws PackageManager.NameNotFoundException {
        // Compared against the fixed minimum 80711100, where an equal version counts as up to
        // date. A missing Play Store throws NameNotFoundException.
        int actualVersion = packageManager.getPackageInfo("com.android.vending", 0).versionCode;

        String logMessage = String.format(
                "Play Store required version %d, actual version %d.",
                80711100,
                actualVersion);

        if (actualVersion >= 80711100) {
            Log.d("dpcsupport", logMessage + " Does not need update.");

            return true;
        }

        Log.d("dpcsupport", logMessage + " Needs update.");
        return false;
    }
}
