/*
 * Declares the device-management operations that concrete services supply: applying policy
 * settings, installing, uninstalling and enabling apps, kiosk mode, Wi-Fi restriction flag masks,
 * stored key-value settings, wipe and blocking admin deactivation. Callers work through this
 * abstract type and stay unaware of which implementation runs.
 */
package com.pelvatix.mdm;

import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.PolicySettingsParameters;

public abstract class MdmService {

    public abstract void applyPolicy(PolicySettingsParameters param);

    public abstract int getWifiRestricted();

    public abstract boolean isInstalled(String packageName);



    public abstract boolean enterpriseWipe();

    public abstract void sync();

    public abstract void enableApplication(GroupsApplication app);

    public abstract void reset();

    /**
     * The parameter is a boxed Boolean, so a caller can pass null, which a primitive flag would
     * not allow.
     */
    public abstract boolean setDeactivateAdminBlocked(Boolean enabled);

    public abstract boolean storeString(String key, String value);

    public abstract boolean installLocalApk(String apkPath, Long profileId);

    public abstract boolean deleteSetting(String key);

    /**
     * Bit 4 (Wi-Fi configuration blocked) is cleared from the mask before it is written.
     */
    public abstract boolean setWifiRestrictedAllowingConfig(int flags);

    public abstract boolean uninstallApplication(String packageName);

    public abstract boolean isApplicationDisabled(String packageName);



    public abstract void setApplicationEnabled(String packageName, boolean enabled);


    public abstract boolean setWifiRestricted(int flags);


    /**
     * The boxed Boolean return can be null, so callers must check it before unboxing.
     */
    public abstract Boolean isExternalStorageEncrypted();

    public abstract boolean enforceKioskPolicy(String packageName);

    public abstract boolean clearLocationRestrictions();

}
