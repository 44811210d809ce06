package com.pelvatix.mdm;

import com.pelvatix.common.ConfigConstants.ConfigKey;
import com.pelvatix.common.JSONWebServices.Enums.PackageType;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.Logger.LogLevel;

/**
 * The Knox container and licence state that the platform's Knox broadcasts report on. This client
 * carries no Knox SDK: the platform reports the container and the licence, and the client keeps
 * their state.
 */
public class ContainerManager {
    private static final String logTag = "ContainerManager";

    /**
     * Creating a container needs the Knox SDK, which this client does not carry, so the request is
     * reported as a failed install step.
     */
    public static void createContainer() {
        MdmRuntime.getLogger().log(logTag, LogLevel.Warn, "createContainer: no Knox container API in this client");
        MdmRuntime.getDevice().updateStatus("Samsung KNOX container", false, "SAMSUNG_KNOX",
                "The Knox container cannot be created by this client.");
    }

    /**
     * Takes the container the platform created (its id stored by the creation broadcast) as this
     * runtime's container.
     */
    public static void initializeContainer() {
        MdmRuntime.knoxContainerId = Integer.parseInt(MdmRuntime.getDatabase().getSetting(ConfigKey.SET_KnoxContainerID));
        MdmRuntime.getLogger().log(logTag, LogLevel.Info, "Knox container " + MdmRuntime.knoxContainerId + " initialized");
    }

    /**
     * The platform rejected the licence: the licence stays inactive and activation is pending again.
     */
    public static void handleLicenseFailure() {
        MdmRuntime.getSettings().SAFEPending.setValue(true);
        MdmRuntime.getSettings().SAFEActivated.setValue(false);
        MdmRuntime.getDevice().updateStatus("Samsung KNOX license error", false, "SAMSUNG_KNOX",
                "Failed to verify Samsung KNOX license.");
    }

    /**
     * Uninstalls the managed launcher app (package type AndroidLauncher).
     */
    public static void uninstallLauncher() {
        for (GroupsApplication app : MdmRuntime.getDatabase().getApplications()) {
            if (app.PackageTypeIdentifier != null && app.PackageTypeIdentifier == PackageType.AndroidLauncher.getValue()) {
                AppInstaller.uninstall(app.Identifier);
            }
        }
    }
}
