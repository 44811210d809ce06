package com.pelvatix.mdm;

import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.PolicySettingsParameters;

/**
 * Abstract device-management backend. Subclasses supply every operation.
 */
public abstract class MdmService {

    public abstract void applyPolicy(PolicySettingsParameters param);

    public abstract int getStatus();

    public abstract boolean isInstalled(String packageName);



    public abstract boolean isEnrolled();

    public abstract void sync();

    public abstract void installApplication(GroupsApplication app);

    public abstract void reset();

    /**
     * The argument is a boxed Boolean, so null can reach implementations.
     */
    public abstract boolean setEnabled(Boolean enabled);

    public abstract boolean storeString(String key, String value);

    public abstract boolean storeLong(String key, Long value);

    public abstract boolean deleteSetting(String key);

    /**
     * This takes an int key, while storeString, storeLong and deleteSetting take String keys.
     */
    public abstract boolean hasSetting(int key);

    public abstract boolean hasPackage(String str);

    public abstract boolean isPackageAllowed(String packageName);



    public abstract void setBooleanSetting(String key, boolean value);


    public abstract boolean checkPolicy(int policy);


    /**
     * The result is boxed, so callers that unbox it must handle null.
     */
    public abstract Boolean getEnabled();

    public abstract boolean removeApplication(String str);

    public abstract boolean isActive();

}
