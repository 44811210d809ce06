package com.pelvatix.common;

/**
 * The Knox licence state. Only the platform's licence-status broadcast sets it (see
 * ApplicationServiceManager); it is kept in the client's flags.
 */
public class LicenseHelper {
    public static void setActivated(boolean activated) {
        PolicyRegistry.database.setFlag(ConfigConstants.Flag.FLG_KnoxLicenseActivated, activated);
    }

    public static boolean isActivated() {
        return PolicyRegistry.database.getFlag(ConfigConstants.Flag.FLG_KnoxLicenseActivated);
    }
}
