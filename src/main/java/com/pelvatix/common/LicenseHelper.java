package com.pelvatix.common;

/**
 * The Knox licence state. Only the platform's licence-status broadcasts set it (see
 * ApplicationServiceManager); it is kept in the SAFEActivated setting.
 */
public class LicenseHelper {
    public static void setActivated(boolean activated) {
        PolicyRegistry.settings.SAFEActivated.setValue(activated);
    }

    public static boolean isActivated() {
        return PolicyRegistry.settings.SAFEActivated.getValue();
    }
}
