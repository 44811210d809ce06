/*
 * Runs the provisioning sequence that readies Play for a managed device, reporting progress from 0
 * to 1 through a single EnsureCallback. provision checks preconditions and applies policies, then
 * the chain runs ensurePlayStore, optionally downloading and installing Play, then
 * ensurePlayServices, optionally running checkin and a Play Services update, then
 * removeEnrollerAccounts, then the work account authenticator step, and finally onSuccess. Each
 * stage advances only from the success path of the one before it, so asynchronous stages continue
 * on the handler's callbacks. Every step reads the callback field, which provision sets, so
 * provision must be called before any other method.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.EnsureCallback.EnsureErrorCode;
import com.google.android.apps.work.dpcsupport.PlayStoreDownloader.DownloadCallback;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;
import java.util.Collections;

class PlayProvisioner {
    private final Context context;
    private final ComponentName adminComponent;
    /**
     * Shared by the Play Store downloader, installer, checkin helper and Play Services updater, so
     * their asynchronous callbacks resume the chain through this handler.
     */
    private final Handler handler;
    private final DevicePolicyManager devicePolicyManager;
    private final DeviceStateHelper deviceState;
    private final boolean enableWorkAccountAuthenticator;
    /**
     * Not final, unlike the other collaborators, though only the constructor assigns it.
     */
    private PlayVersionChecker versionChecker;
    private final AuthenticatorHelper authenticatorHelper;
    private final PackagePolicyHelper policyHelper;
    private final DevicePolicyHelper adminPolicy;
    /**
     * Assigned by provision and read by setProgress, reportError and completeProvisioning; it is
     * null until provision runs.
     */
    private EnsureCallback callback;

    /**
     * Passed to ManifestChecker.hasPermissions in provision; if the check fails, provisioning
     * stops with FAILED_PRECONDITION before any device change.
     */
    private static final String[] requiredPermissions = new String[]{
        "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
        "android.permission.GET_ACCOUNTS",
        "android.permission.MANAGE_ACCOUNTS",
        "android.permission.WRITE_SYNC_SETTINGS",
        "com.google.android.providers.gsf.permission.READ_GSERVICES"
    };

    /**
     * Creates a {@code PlayProvisioner}.
     * @param context The {@code Context} in which this instance is running.
     * @param adminComponent The {@code ComponentName} of the admin app.
     * @param handler The {@code Handler} used by the download, install and update steps.
     * @param enableWorkAccountAuthenticator Whether or not the work account authenticator should
     * be enabled.
     */
    PlayProvisioner(Context context, ComponentName adminComponent, Handler handler,
            boolean enableWorkAccountAuthenticator) {
        // Builds the default helpers, the admin policy helper being tied to the same admin
        // component.
        this(context, adminComponent, handler, enableWorkAccountAuthenticator,
                new AuthenticatorHelper(context), new PackagePolicyHelper(context),
                new DevicePolicyHelper(context, adminComponent));
    }

    /**
     * Lets the three policy and authenticator helpers be supplied directly; the version checker,
     * device state and DevicePolicyManager are still created from the context.
     */
    @VisibleForTesting
    PlayProvisioner(Context context,
            ComponentName adminComponent,
            Handler handler,
            boolean enableWorkAccountAuthenticator,
            AuthenticatorHelper authenticatorHelper,
            PackagePolicyHelper policyHelper,
            DevicePolicyHelper adminPolicy) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.handler = handler;
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.deviceState = new DeviceStateHelper(context);
        this.enableWorkAccountAuthenticator = enableWorkAccountAuthenticator;
        this.versionChecker = new PlayVersionChecker(context);
        this.authenticatorHelper = authenticatorHelper;
        this.policyHelper = policyHelper;
        this.adminPolicy = adminPolicy;
    }

    /**
     * Ensures that Play Services has been installed and is up to date. If not, then
     * Play Services will be updated when apps can be installed.
     */
    private void ensurePlayServices() {
        Log.i("dpcsupport", "Ensuring Play Services has required version.");

        try {
            if (versionChecker.isPlayServicesUpToDate()) {
                setProgress(0.7f);

                Log.i("dpcsupport", "Play Services already has required version.");
                removeEnrollerAccounts();
                return;
            }

            // Used only in the log message below; PlayVersionChecker applies the same max to
            // decide whether an update is needed.
            int requestedVersion = Math.max(DpcSupportManager.MIN_PLAY_SERVICES_VERSION, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);

            Log.i("dpcsupport", "Need to update play services. Requested version: "
                    + requestedVersion);

            // Without the ability to install apps the outdated Play Services cannot be replaced,
            // so the chain ends with an error instead of waiting.
            if (!deviceState.canInstallApps()) {
                reportError(EnsureErrorCode.PLAY_SERVICES_OUTDATED);
            } else {
                // Play Services progress spans 0.45 to 0.7; updatePlayServices maps the updater's
                // fraction into that range.
                setProgress(0.45f);

                updatePlayServices();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when Play Services is not installed; isPlayServicesUpToDate throws rather
            // than returning false.
            Log.e("dpcsupport", "Play services not found.", e);
            reportError(EnsureErrorCode.PLAY_SERVICES_NOT_FOUND);
        }
    }

    private void setProgress(float progress) {
        callback.onProgress(progress);
    }

    private void reportError(EnsureErrorCode errorCode) {
        callback.onError(errorCode);
    }

    /**
     * Installs a downloaded Play APK.
     * @param playStoreStream An {@link InputStream} containing the Play Store APK contents.
     */
    private void installPlayStore(InputStream playStoreStream) {
        Log.i("dpcsupport", "Installing Play Store.");

        PlayStoreInstaller playStoreInstaller = new PlayStoreInstaller(context, adminComponent,
                handler);
        // On success the Play Store is reported at 0.4, the same value as when it was already
        // current, and the chain moves on to Play Services.
        playStoreInstaller.install(playStoreStream, new EnsureCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("dpcsupport", "Play Store installation complete.");
                        setProgress(0.4f);

                        ensurePlayServices();
                    }

                    @Override
                    public void onError(EnsureErrorCode errorCode) {
                        reportError(errorCode);
                    }
                });
    }

    /**
     * Ensures that the Play Store is installed and up to date. If not,
     * then the Play Store will be downloaded and installed when this is the device owner
     * on API 23 or higher.
     */
    private void ensurePlayStore() {
        Log.i("dpcsupport", "Ensuring Play Store has required version.");

        try {
            if (versionChecker.isPlayStoreUpToDate()) {
                setProgress(0.4f);

                Log.i("dpcsupport", "Play Store is already up to date.");
                ensurePlayServices();
                return;
            }

            // A new Play Store is downloaded and installed only for a device owner on API 23 or
            // higher; a profile owner or an older device gets PLAY_STORE_OUTDATED.
            if (!deviceState.isDeviceOwner() || (Build.VERSION.SDK_INT < 23)) {
                reportError(EnsureErrorCode.PLAY_STORE_OUTDATED);
            } else {
                // Download progress spans 0.05 to 0.25, and installation finishing reports 0.4.
                setProgress(0.05f);

                downloadPlayStore();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("dpcsupport", "Play store not found.", e);
            reportError(EnsureErrorCode.PLAY_STORE_NOT_FOUND);
        }
    }

    /**
     * Downloads the Play Store APK.
     */
    private void downloadPlayStore() {
        Log.i("dpcsupport", "Downloading Play Store.");

        PlayStoreDownloader playDownloader = new PlayStoreDownloader(context, handler);
        playDownloader.download(new DownloadCallback() {
                    @Override
                    public void onProgress(float progress) {
                        // Maps the download fraction into 0.05 to 0.25; for example, a progress of
                        // 0.5 gives 0.05 + 0.1 = 0.15.
                        setProgress(0.05f + (progress * 0.2f));
                    }

                    @Override
                    public void onError(EnsureErrorCode errorCode) {
                        reportError(errorCode);
                    }

                    @Override
                    public void onDownloadComplete(InputStream playStoreStream) {
                        Log.i("dpcsupport", "Play Store download complete.");
                        setProgress(0.25f);

                        installPlayStore(playStoreStream);
                    }
                });
    }

    private void enableWorkAccountAuthenticator() {
        // When the authenticator is not requested, success is reported straight from 0.8, with no
        // 1.0 progress call.
        if (!enableWorkAccountAuthenticator) {
            completeProvisioning();
            return;
        }

        Log.i("dpcsupport", "Enabling work account authenticator.");
        WorkAccountAuthenticatorEnabler enabler = new WorkAccountAuthenticatorEnabler(context,
                adminComponent, deviceState, authenticatorHelper);
        // A null result means success; any other code ends the chain through reportError.
        EnsureErrorCode error = enabler.enable();

        if (error == null) {
            setProgress(1.0f);

            completeProvisioning();
        } else {
            reportError(error);
        }
    }

    private boolean isDeviceProvisioned() {
        // Reads the global device_provisioned setting, treating a missing value as 0, meaning not
        // provisioned.
        return Settings.Global.getInt(context.getContentResolver(),
                "device_provisioned", 0) == 1;
    }

    /**
     * Kills the Play Store process.
     */
    private void killPlayStore() {
        // Only a profile owner stops Play here; for any other caller this does nothing.
        if (!deviceState.isProfileOwner()) {
            return;
        }

        if (context.checkCallingOrSelfPermission("android.permission.KILL_BACKGROUND_PROCESSES")
                == PackageManager.PERMISSION_GRANTED) {
            Log.i("dpcsupport", "Trying to kill Play app using killBackgroundProcesses.");
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .killBackgroundProcesses("com.android.vending");
        } else {
            Log.i("dpcsupport", "Missing KILL_BACKGROUND_PROCESSES, use setApplicationHidden to kill Play");

            // Hiding and then unhiding the Play Store leaves it visible afterwards; the pair is
            // used to stop Play when the background-kill permission is missing.
            devicePolicyManager.setApplicationHidden(adminComponent, "com.android.vending", true);
            devicePolicyManager.setApplicationHidden(adminComponent, "com.android.vending", false);
        }
    }

    /**
     * Attempts to remove any enroller accounts from the device. If any still remain
     * and cannot be removed, then provisioning will fail until the removal operation
     * succeeds.
     */
    private void removeEnrollerAccounts() {
        // Enroller accounts are removed only for a device owner; other owners skip to the
        // authenticator step at the same 0.8 progress.
        if (!deviceState.isDeviceOwner()) {
            setProgress(0.8f);

            enableWorkAccountAuthenticator();
            return;
        }

        Log.i("dpcsupport", "Removing enroller accounts.");

        EnrollerAccountRemover accountRemover = new EnrollerAccountRemover(context);
        // Blocks the calling thread, since each account removal can wait up to 30 seconds and
        // retries up to 10 times with 10-second pauses; any account left behind fails the whole
        // chain.
        if (accountRemover.removeEnrollerAccounts()) {
            setProgress(0.8f);

            enableWorkAccountAuthenticator();
        } else {
            reportError(EnsureErrorCode.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
        }
    }

    private void completeProvisioning() {
        callback.onSuccess();
    }

    private void updatePlayServices() {
        // Built first but used only after checkin succeeds, so Play Services is updated only on a
        // checked-in device.
        final EnsureCallback updateCallback = new EnsureCallback() {
                    @Override
                    public void onSuccess() {
                        setProgress(0.7f);

                        removeEnrollerAccounts();
                    }

                    @Override
                    public void onProgress(float progress) {
                        // Maps the updater's fraction into 0.45 to 0.7; for example, 0.5 gives
                        // 0.45 + 0.125 = 0.575.
                        setProgress(0.45f + (progress * 0.25f));
                    }

                    @Override
                    public void onError(EnsureErrorCode errorCode) {
                        reportError(errorCode);
                    }
                };
        CheckinHelper checkinHelper = new CheckinHelper(context, handler);
        checkinHelper.ensureCheckin(new EnsureCallback() {
                    @Override
                    public void onSuccess() {
                        // Play is stopped after checkin and before the update starts.
                        killPlayStore();

                        Log.i("dpcsupport", "Updating Play Services.");
                        PlayServicesUpdater updater = new PlayServicesUpdater(context, handler);
                        updater.startUpdate(updateCallback);
                    }

                    @Override
                    public void onError(EnsureErrorCode errorCode) {
                        reportError(errorCode);
                    }
                });
    }

    private boolean hasArcFeature() {
        return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Starts the provisioning process.
     * @param callback An {@link EnsureCallback} to receive provisioning result and progress
     * messages.
     */
    @WorkerThread
    void provision(EnsureCallback callback) {
        this.callback = callback;

        String errorMessage = null;

        // Devices with the ARC management feature skip the setup-wizard check; elsewhere
        // provisioning waits until device_provisioned is 1.
        if (!hasArcFeature() && !isDeviceProvisioned()) {
            errorMessage = "SetupWizard is still running. Please wait for onProfileProvisioningComplete before calling";
        } else if (!new ManifestChecker(context, adminComponent, deviceState)
                .hasPermissions(requiredPermissions)) {
            errorMessage = "Must have expected permissions in manifest for provisioning.";
        } else if (GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE < DpcSupportManager.MIN_PLAY_SERVICES_VERSION) {
            errorMessage = "Must have gmscore sdk version at least 11200000";
        }

        if (errorMessage != null) {
            Log.e("dpcsupport", errorMessage);
            // Every precondition failure maps to the same FAILED_PRECONDITION code; only the log
            // message tells the three apart.
            reportError(EnsureErrorCode.FAILED_PRECONDITION);
            return;
        }

        // This Chrome handling runs only on API 26 for a profile owner.
        if ((Build.VERSION.SDK_INT == 26) && deviceState.isProfileOwner()) {
            try {
                // MATCH_UNINSTALLED_PACKAGES returns Chrome's info even when it is absent for this
                // user, so the FLAG_INSTALLED test below can tell that case apart.
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo("com.android.chrome", PackageManager.MATCH_UNINSTALLED_PACKAGES);

                // Chrome is not installed for this user
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
                    Log.i("dpcsupport", "Enabling Chrome");
                    devicePolicyManager.enableSystemApp(adminComponent, "com.android.chrome");
                }

                // Setting this flag to prevent user from uninstalling Chrome
                Log.i("dpcsupport", "Prevent uninstall of Chrome");
                devicePolicyManager.setUninstallBlocked(adminComponent, "com.android.chrome", true);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing Chrome is logged and provisioning continues.
                Log.w("dpcsupport", "Chrome not found.", e);
            }
        }

        // Package policies are enforced whatever the owner state, while the admin policy is
        // applied only when this app is a profile or device owner, here with an empty list.
        policyHelper.enforcePolicies();
        if (deviceState.isProfileOwner() || deviceState.isDeviceOwner()) {
            adminPolicy.applyAdminPolicy(Collections.emptyList());
        }

        // Starts the asynchronous chain; provision returns once the first stage has either
        // finished or handed off to a callback.
        ensurePlayStore();
    }
}
