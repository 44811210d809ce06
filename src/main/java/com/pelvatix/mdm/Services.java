package com.pelvatix.mdm;

import android.content.Context;

import com.pelvatix.common.AppSettings;
import com.pelvatix.common.Logger;
import com.pelvatix.common.PolicyRegistry;
import com.pelvatix.common.PolicyStore;

/**
 * The shared runtime's objects as the vendor policy reaches them. MdmRuntime.initialize sets the
 * context; the others are the objects it created.
 */
public class Services {
    public static Context context;

    public static Logger logger() {
        return MdmRuntime.getLogger();
    }

    public static PolicyStore policyStore() {
        return MdmRuntime.getPolicyStore();
    }

    public static AppSettings packages() {
        return PolicyRegistry.appSettings;
    }
}
