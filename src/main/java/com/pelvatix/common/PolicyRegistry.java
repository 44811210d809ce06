package com.pelvatix.common;

/**
 * The shared objects as the policy and web-service code reaches them. MdmRuntime.initialize
 * creates each of them once; MdmRuntime, Services and MdmApp hand out the same objects.
 */
public class PolicyRegistry {
    public static Logger logger;
    public static TableStorage storage;
    public static Settings settings;
    public static ClientDatabase database;
    public static PolicyStore policyStore;
    public static DeviceManager deviceManager;
    public static Compliance policyManager;
    public static AppSettings appSettings;
    public static KeyguardHelper keyguardHelper;
    /** The vendor device policy; null when the device has no vendor policy service. */
    public static com.pelvatix.mdm.MdmService vendorPolicy;
    /** Knox kiosk mode pending; the kiosk-mode result broadcasts read and clear it. */
    public static boolean kioskEnabled;

    /** A permission's state in an app's permission policy; the ordinal is the value the server sends. */
    public enum PermissionState {
        Default, Allow, Deny
    }

    // The policy list store: its source and its kinds of list.
    public static final int policyListSource = ClientDatabase.LIST_SOURCE_POLICY;
    public static final int whitelistKind = ClientDatabase.LIST_ALLOWED;
    public static final int blacklistKind = ClientDatabase.LIST_BLOCKED;
    public static final int enabledKind = ClientDatabase.LIST_ENABLED;
    public static final int disabledListId = ClientDatabase.LIST_DISABLED;
    // PolicyDataProvider's policy URI looks up one list entry: its query's selection arguments
    // give the list kind and the package.
    public static final String blackWhiteListType = "?";
    public static final String blackWhiteListValue = "?";
}
