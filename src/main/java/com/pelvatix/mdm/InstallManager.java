package com.pelvatix.mdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.pelvatix.common.AndroidWorkPolicy;
import com.pelvatix.common.Logger.LogLevel;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.common.RovaWebServiceCalls;
import com.pelvatix.common.Settings;
import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.JSONWebServices.Enums.ClientType;
import com.pelvatix.common.JSONWebServices.Models.AFWUser;
import com.pelvatix.common.JSONWebServices.Models.DeviceProfile;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetGcmProjectID;

/**
 * Enrolls the device with the MDM server step by step (PORTALCHECK, GCM_TOKEN, REGISTRATION,
 * postdata, downloadsettings, applysettings, GOOGLEPLAY on an Android for Work owner, adminsetting),
 * reporting each step on the install progress broadcast that DeviceInstallActivity shows.
 */
public class InstallManager {
    private static final String logTag = "InstallManager";
    private final Context context;
    private boolean running = false;

    public InstallManager(Context context) {
        this.context = context;
    }

    /**
     * Runs the install on a worker thread; a call while one runs is ignored.
     */
    public synchronized void startInstall() {
        if (running || MdmRuntime.getSettings().HasInitialized.getValue()) {
            return;
        }
        running = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    install();
                } catch (Exception e) {
                    MdmRuntime.getLogger().log(logTag, LogLevel.Error, "startInstall", e);
                    reportProgress("Installation failed", false, "InstallFailed", e.getMessage());
                } finally {
                    synchronized (InstallManager.this) {
                        running = false;
                    }
                }
            }
        }.start();
    }

    /**
     * Continues where the install stopped: the steps already done are skipped.
     */
    public void resumeInstall() {
        startInstall();
    }

    public void retryInstall() {
        startInstall();
    }

    /**
     * Registers again; forced, the earlier registration is discarded first.
     */
    public void startRegistration(boolean force) {
        if (force) {
            MdmRuntime.getSettings().RegistrationAttempted.setValue(false);
        }
        startInstall();
    }

    /**
     * Shows a step on the install screen. The screen reports the device administrator being
     * granted, and the install then goes on to its remaining steps.
     */
    public void reportProgress(String display, boolean success, String name, String error) {
        MdmRuntime.getDevice().updateStatus(display, success, name, error);
        if (success && "adminsetting".equals(name)) {
            resumeInstall();
        }
    }

    /**
     * Asks the push service for this device's token and reports the GCM_TOKEN step. On success
     * the install screen starts the install again, which then goes on past this step.
     */
    public void requestGcmToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(token)) {
            reportProgress("Requesting Google device token", false, "GCM_TOKEN", "failed");
        } else {
            MdmRuntime.getSettings().GCMRegistrationID.setValue(token);
            reportProgress("Google device token received", true, "GCM_TOKEN", "");
        }
    }

    private void install() throws Exception {
        Settings settings = MdmRuntime.getSettings();
        String server = settings.RovaPortalServerList.getValue();
        if (TextUtils.isEmpty(server)) {
            reportProgress("Connecting to management portal", false, "PORTALCHECK", "No management portal is configured.");
            return;
        }
        RovaClientController controller = new RovaClientController(server);
        com.pelvatix.common.JSONWebServices.Models.RequestModels.GetGcmProjectID projectRequest = new com.pelvatix.common.JSONWebServices.Models.RequestModels.GetGcmProjectID();
        projectRequest.DeviceUUID = PolicyRegistry.database.getDeviceUuid();
        projectRequest.ClientType = ClientType.RovaClient;
        GetGcmProjectID project;
        try {
            project = controller.GetGcmProjectID(projectRequest);
        } catch (Exception e) {
            MdmRuntime.getLogger().log(logTag, LogLevel.Error, "PORTALCHECK", e);
            reportProgress("Connecting to management portal", false, "PORTALCHECK", "Failed to contact Server.\n" + e.getMessage());
            return;
        }
        if (project != null && !TextUtils.isEmpty(project.GcmProjectID)) {
            settings.GCMProjectID.setValue(project.GcmProjectID);
        }
        reportProgress("Connected to management portal", true, "PORTALCHECK", "");

        if (TextUtils.isEmpty(settings.GCMRegistrationID.getValue())) {
            // On failure the install screen asks for the token again and then restarts the install.
            requestGcmToken();
            if (TextUtils.isEmpty(settings.GCMRegistrationID.getValue())) {
                return;
            }
        }

        // RegistrationAttempted marks a finished registration; the credentials hand-off to a work
        // profile and the install screen's Retry reset it.
        if (!settings.RegistrationAttempted.getValue()) {
            if (!TextUtils.isEmpty(settings.RovaPortalUserID.getValue()) && TextUtils.isEmpty(settings.RovaPortalPassword.getValue())) {
                MdmRuntime.getDevice().requestUserCredentials();
                return;
            }
            reportProgress("Registering....", false, "REGISTRATION", "");
            if (RovaWebServiceCalls.register(controller) == null) {
                return;
            }
        }
        if (TextUtils.isEmpty(settings.EncryptionKey.getValue())) {
            MdmRuntime.getDevice().initializeEncryptionKey();
            if (TextUtils.isEmpty(settings.EncryptionKey.getValue())) {
                reportProgress("Registration failed", false, "REGISTRATION", "The server gave no encryption key.");
                return;
            }
        }
        reportProgress("Registered", true, "REGISTRATION", "");

        reportProgress("Posting device data", false, "postdata", "");
        if (RovaWebServiceCalls.postDeviceData(controller) == null) {
            return;
        }
        reportProgress("Device data posted", true, "postdata", "");

        reportProgress("Downloading settings", false, "downloadsettings", "");
        if (RovaWebServiceCalls.getConfiguration(controller) == null) {
            return;
        }
        reportProgress("Settings applied", true, "applysettings", "");

        if ((AndroidWorkPolicy.isDeviceOwner(context) || AndroidWorkPolicy.isProfileOwner(context))
                && !AndroidWorkPolicy.isPlayServicesOptional(context) && !settings.AndroidWorkUserCreated.getValue()) {
            // Android for Work: Google Play is prepared, then the user's managed Google account is added.
            ComponentName admin = DeviceAdminReceiver.getComponentName(context);
            AndroidWorkPolicy.updatePlayServices(context, admin, true);
            AFWUser user = RovaWebServiceCalls.getAFWUser(controller);
            if (user == null || TextUtils.isEmpty(user.ActivationToken)) {
                reportProgress("Adding the managed Google account", false, "GOOGLEPLAY", "The server has no Android for Work user for this device.");
                return;
            }
            if (!AndroidWorkPolicy.installAppAndWait(context, admin, user.ActivationToken)) {
                reportProgress("Adding the managed Google account", false, "GOOGLEPLAY", "The managed Google account " + user.UserID + " could not be added.");
                return;
            }
            settings.AndroidWorkUserCreated.setValue(true);
            reportProgress("Managed Google account added", true, "GOOGLEPLAY", "");
        }

        Boolean adminRequired = MdmRuntime.getDatabase().getModelStore(DeviceProfile.class).get().RequireDeviceAdministratorAccess;
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (Boolean.TRUE.equals(adminRequired) && !dpm.isAdminActive(DeviceAdminReceiver.getComponentName(context))) {
            reportProgress("Device Administrator", false, "adminsetting", "");
            return;
        }
        settings.HasInitialized.setValue(true);
        reportProgress("Installation complete", true, "InstallComplete", "");
    }
}
