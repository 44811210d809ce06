/*
 * Applies server-sent device policy to an Android device where this app is device owner or profile
 * owner, mostly through DevicePolicyManager. setPolicySettings is the main entry point. It first
 * runs the app visibility pass: applyAppBlacklistWhitelist for a device owner, or
 * enableProfileAssignedApps for a profile owner. It then sets user restrictions and other owner
 * settings, and finishes with applyAppRestrictions and setKeyguardSetting. All methods are static
 * and share state only through PolicyRegistry: the policy store, app settings, persisted settings
 * and logger. The store's enabled-kind list carries the set of packages this code has unhidden
 * from one run to the next. The remaining helpers provision or detect a work profile, and block on
 * DpcSupportManager callbacks with a lock and a done flag.
 */
package com.pelvatix.common;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.AddAccountCallback;
import com.google.android.apps.work.dpcsupport.DpcSupportManager;
import com.google.android.apps.work.dpcsupport.EnsureCallback;
import com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyEnabler;
import com.google.android.apps.work.dpcsupport.RemoveAccountsCallback;
import com.pelvatix.common.JSONWebServices.Enums.MessagingAppSetting;
import com.pelvatix.common.JSONWebServices.Enums.ReportDeviceLocationSetting;
import com.pelvatix.common.JSONWebServices.Enums.RoamingSetting;
import com.pelvatix.common.JSONWebServices.Models.CompliancePolicy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyRestrictions;
import com.pelvatix.common.JSONWebServices.Models.ExchangeServer;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.VpnGateway;
import com.pelvatix.mdm.MdmRuntime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Has only static methods and no fields, so every call works from its arguments and the
 * PolicyRegistry statics.
 */
public class AndroidWorkPolicy {

    /**
     * Returns null when packageName is null or empty, and also when any call throws, because the
     * exception is swallowed. Otherwise it returns the restriction entries that
     * RestrictionsManager reads from that package's manifest.
     */
    public static List<RestrictionEntry> readManifestRestrictions(Context context, String packageName) {
        List<RestrictionEntry> entries = null;
        try {
            RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (!TextUtils.isEmpty(packageName))
                entries = restrictionsManager.getManifestRestrictions(packageName);
        } catch (Exception e) {
        }

        return entries;
    }

    /**
     * Re-enables a system package for this user. Failures are logged and not rethrown, so a list
     * pass that calls this keeps going with the next package.
     */
    @TargetApi(21)
    public static void enableSystemApp(DevicePolicyManager devicePolicyManager, ComponentName componentName, String appPackage) {
        try {
            devicePolicyManager.enableSystemApp(componentName, appPackage);
        } catch (Exception ex) {
            Log.e("AndroidWork", ex.getMessage());
        }
    }

    /**
     * Hides or unhides one package. The exception is logged together with the package and the
     * flag, then swallowed, so callers never see a failure and cannot tell whether the change took
     * effect.
     */
    @TargetApi(21)
    public static void setApplicationHidden(DevicePolicyManager devicePolicyManager, ComponentName componentName, String appPackage, boolean hidden) {
        try {
            devicePolicyManager.setApplicationHidden(componentName, appPackage, hidden);
        } catch (Exception ex2) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "SetApplicationHidden : " + appPackage + " " + hidden, ex2);
        }
    }

    /**
     * Sets the lock-screen message that a device owner may show. Every exception is swallowed,
     * including the one raised when this app is not device owner, so the call then has no effect.
     */
    public static void setLockScreenInfo(ComponentName componentName, Context context, String description) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            devicePolicyManager.setDeviceOwnerLockScreenInfo(componentName, description);
        } catch (Exception ex) {
        }
    }

    /**
     * allow true clears DISALLOW_UNINSTALL_APPS and allow false adds it. There is no try block, so
     * a SecurityException from a non-owner caller reaches the caller.
     */
    @TargetApi(21)
    public static void setNoUninstallApps(ComponentName componentName, Context context, boolean allow) {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (allow)
            devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_UNINSTALL_APPS);
        else
            devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_UNINSTALL_APPS);
    }

    /**
     * Acts only on API 22 or later, on devices with the managed-users feature, and when this app
     * is profile owner. Called from a profile owner, wipeData(0) removes the managed profile
     * rather than the whole device.
     */
    @TargetApi(23)
    public static void wipeManagedProfile(Context context) {
        if (!isApi22OrLater(context))
            return;

        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS))
            return;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (devicePolicyManager.isProfileOwnerApp(context.getPackageName()))
            devicePolicyManager.wipeData(0);
    }

    /**
     * Pushes managed configurations to other packages in two passes. First, one Exchange bundle is
     * built per stored server for the com.google.android.gm package. Second, for each
     * group-assigned app, permission grant states are set and then either its configuration JSON
     * or a VPN bundle is applied. Any exception ends the whole method in the outer catch, which
     * only logs.
     */
    public static void applyAppRestrictions(Context context, ComponentName componentName) {

        try {

            List<GroupsApplication> groupsApplications = PolicyRegistry.policyStore.getGroupsApplications();
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            List<ExchangeServer> servers = PolicyRegistry.policyStore.getExchangeServers();
            if (servers != null) {
                for (ExchangeServer es : servers) {
                    Bundle exchangeProvisioning = new Bundle();
                    String host = es.Host;
                    exchangeProvisioning.putString("email_address", es.UserAccountEmail);
                    exchangeProvisioning.putString("exchange_username", es.UserAccountName);

                    exchangeProvisioning.putString("exchange_device_id", PolicyRegistry.settings.ApplicationInstallUUID.getValue());
                    // A null UseSsl counts as SSL required, so a server that does not say
                    // otherwise gets exchange_ssl_required = true.
                    exchangeProvisioning.putBoolean("exchange_ssl_required", (es.UseSsl == null ? true : es.UseSsl.booleanValue()));
                    // A positive port is appended to the host. For example, host "mail" with Port
                    // 443 gives "mail:443", while a null or zero port leaves the host bare.
                    if (es.Port != null && es.Port.intValue() > 0)
                        host += ":" + String.valueOf(es.Port);

                    exchangeProvisioning.putString("exchange_host", host);

                    // The sync window is sent only when SyncPastDays is positive. Otherwise the
                    // key is left out of the bundle.
                    if (es.SyncPastDays != null && es.SyncPastDays.intValue() > 0)
                        exchangeProvisioning.putInt("default_exchange_sync_window", es.SyncPastDays.intValue());

                    // Every server targets the same package, and each setApplicationRestrictions
                    // call replaces that package's whole bundle. With several servers, only the
                    // last one in list order remains.
                    if (Build.VERSION.SDK_INT >= 21)
                        devicePolicyManager.setApplicationRestrictions(componentName, "com.google.android.gm", exchangeProvisioning);
                }
            }

            // If getGroupsApplications returns null, the loop throws into the outer catch. This
            // skips the whole app pass, while the Exchange bundles set above stay applied.
            for (GroupsApplication groupApp : groupsApplications) {
                if (!TextUtils.isEmpty(groupApp.PermissionJSON)) {
                    // DPM set permission without user

                    Map<String, Double> permSettings = PolicyRegistry.appSettings.getPermissions(groupApp.PermissionJSON, groupApp.Identifier);
                    // Map keys are permission names. Values are PermissionState ordinals carried
                    // as Double.
                    for (Map.Entry<String, Double> entry : permSettings.entrySet()) {
                        // The Double is truncated to an index into PermissionState.values(), so
                        // 1.0 selects the second constant. An index past the end throws
                        // ArrayIndexOutOfBoundsException, which the outer catch turns into a
                        // logged error that ends the method.
                        int stateIndex = entry.getValue().intValue();
                        // Any state other than Allow or Deny keeps PERMISSION_GRANT_STATE_DEFAULT,
                        // which hands the permission back to the normal permission policy.
                        int grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT;

                        switch (PolicyRegistry.PermissionState.values()[stateIndex]) {
                            case Allow:
                                grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED;
                                break;
                            case Deny:
                                grantState = DevicePolicyManager.PERMISSION_GRANT_STATE_DENIED;
                                break;
                            default:
                                break;
                        }

                        // Grant states exist only from API 23. On older releases the state is
                        // computed but never applied.
                        if (Build.VERSION.SDK_INT >= 23)
                            devicePolicyManager.setPermissionGrantState(componentName, groupApp.Identifier, entry.getKey(), grantState);
                    }
                }
                // When an app has configuration JSON, appSettings.applyConfiguration handles it
                // and the VPN path below is skipped entirely for that app.
                if (!TextUtils.isEmpty(groupApp.ConfigurationJSON)) {

                    PolicyRegistry.appSettings.applyConfiguration(groupApp.ConfigurationJSON, groupApp.Identifier);
                } else {
                    Bundle vpn = new Bundle();
                    // A null gateway list makes the following loop throw into the outer catch,
                    // which ends processing for every remaining app.
                    List<VpnGateway> vpnGateways = PolicyRegistry.policyStore.getVpnGateways();

                    for (VpnGateway vpnGateway : vpnGateways) {
                        // The match is a case-insensitive substring test of the profile text
                        // against the app identifier. For example, identifier "com.x.vpn" matches
                        // a profile that contains "COM.X.VPN".
                        if (vpnGateway.Profile.toLowerCase().contains(groupApp.Identifier.toLowerCase())) {
                            // Only gateways with PlatformID 8 produce a bundle. vpn is replaced on
                            // every such match, so when several gateways match, the last one in
                            // list order wins.
                            if (vpnGateway.PlatformID == 8) {
                                vpn = new Bundle();
                                vpn.putString("vpn_connection_name", vpnGateway.Description);
                                vpn.putString("vpn_connection_host", vpnGateway.Address);
                                // Protocol and IPsec auth mode are fixed strings. Only name, host
                                // and IKE identity come from the gateway.
                                vpn.putString("vpn_connection_protocol", "IPsec");
                                vpn.putString("vpn_connection_ipsec_auth_mode", "EAP-MD5");
                                vpn.putString("vpn_connection_ipsec_ike_identity", vpnGateway.GroupID);
                            }
                        }
                    }
                    // An empty bundle means no gateway matched. Nothing is pushed in that case, so
                    // any restrictions the package already has stay as they are.
                    if (!vpn.isEmpty()) {

                        if (Build.VERSION.SDK_INT >= 21) {
                            devicePolicyManager.setApplicationRestrictions(componentName, groupApp.Identifier, vpn);
                        }
                    }
                }
            }
        } catch (Exception ex2) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable Profile Assigned App: ", ex2);
        }
    }

    /**
     * Hides and unhides packages from the stored whitelist and blacklist. Entries are regular
     * expressions matched against whole package names; an entry that matches nothing is tried as a
     * literal name. With a whitelist, matching packages are unhidden and the store-blocked
     * packages that remain are hidden. With a blacklist, matching store-blocked packages are
     * hidden. Packages are unhidden again only through the persisted enabled-kind list.
     */
    public static void applyAppBlacklistWhitelist(Context context, ComponentName componentName, DevicePolicyRestrictions policyRestrictions) {
        try {
            // If any failed compliance item has a stored policy whose ComplianceActionID is 2, the
            // method returns before touching any package, so the state from the last run stays.
            for (Compliance.PolicyItem policyItem : PolicyStore.policyItems) {
                CompliancePolicy policy = PolicyRegistry.policyStore.getCompliancePolicy(policyItem.type.ordinal());
                if (policy != null && policyItem.result == Compliance.PolicyResult.Failure && policy.ComplianceActionID == 2)
                    return;
            }

            // Both lists are changed in place below: comment entries are removed, defaults are
            // added and duplicates are dropped. The store must therefore hand out mutable lists.
            List<String> blacklistPackages = PolicyRegistry.policyStore.getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.blacklistKind);
            List<String> whitelistPackages = PolicyRegistry.policyStore.getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.whitelistKind);

            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            List<GroupsApplication> groupsPackages = PolicyRegistry.policyStore.getGroupsApplications();
            // systemPackages is the set of candidates that whitelist patterns are matched against
            // and that the restore paths walk. storeBlackPackages starts as the blocked set. Both
            // are pruned locally as the passes run.
            List<String> systemPackages = PolicyRegistry.appSettings.getAllowedPackages();
            List<String> storeBlackPackages = PolicyRegistry.appSettings.getBlockedPackages();

            Iterator<String> whiteIterator = whitelistPackages.iterator();
            Iterator<String> blIterator = blacklistPackages.iterator();


            // An entry counts as a comment when, after leading whitespace is stripped, it starts
            // with ";". For example, "  ;com.x" is removed. Only this test uses the trimmed text;
            // entries that are kept stay exactly as stored.
            if (whitelistPackages != null && whitelistPackages.size() > 0) {
                while (whiteIterator.hasNext()) {
                    String wpEntry = whiteIterator.next();
                    wpEntry = wpEntry.replaceAll("^\\s+", "");
                    if (!TextUtils.isEmpty(wpEntry)) {

                        if (wpEntry.startsWith(";"))
                            whiteIterator.remove();
                    }
                }
            }

            if (blacklistPackages != null && blacklistPackages.size() > 0) {
                while (blIterator.hasNext()) {
                    String wpEntry = blIterator.next();
                    wpEntry = wpEntry.replaceAll("^\\s+", "");
                    if (!TextUtils.isEmpty(wpEntry)) {
                        if (wpEntry.startsWith(";"))
                            blIterator.remove();
                    }
                }
            }

            // Before matching, the whitelist is extended with every group-assigned app, this app
            // itself, the store, browser and YouTube packages when the policy allows them, and the
            // fixed platform packages below.
            if (whitelistPackages != null && whitelistPackages.size() > 0) {
                for (GroupsApplication groupApp : groupsPackages) {
                    whitelistPackages.add(groupApp.Identifier);
                }
                whitelistPackages.add(context.getPackageName());

                if (policyRestrictions.AllowAppStore)
                    whitelistPackages.add("com.android.vending");

                if (policyRestrictions.AllowBrowser)
                    whitelistPackages.add("com.android.chrome");

                if (policyRestrictions.AllowYouTube)
                    whitelistPackages.add("com.google.android.youtube");

                whitelistPackages.add("android");
                whitelistPackages.add("com.android.bluetooth");
                whitelistPackages.add("com.android.contacts");
                whitelistPackages.add("com.android.keychain");
                whitelistPackages.add("com.android.keyguard");
                whitelistPackages.add("com.android.launcher");
                whitelistPackages.add("com.android.nfc");
                whitelistPackages.add("com.android.phone");
                whitelistPackages.add("com.android.providers.downloads");
                whitelistPackages.add("com.android.settings");
                whitelistPackages.add("com.android.systemui");
                whitelistPackages.add("com.android.vending");
                whitelistPackages.add("com.google.android.apps.enterprise.dmagent");
                whitelistPackages.add("com.google.android.deskclock");
                whitelistPackages.add("com.google.android.dialer");
                whitelistPackages.add("com.google.android.gms");
                whitelistPackages.add("com.google.android.googlequicksearchbox");
                whitelistPackages.add("com.google.android.gsf");
                whitelistPackages.add("com.google.android.gsf.login");
                whitelistPackages.add("com.google.android.inputmethod.latin");
                whitelistPackages.add("com.google.android.nfcprovision");
                whitelistPackages.add("com.google.android.setupwizard");
                whitelistPackages.add("com.samsung.android.contacts");
                whitelistPackages.add("com.samsung.android.phone");

                // Duplicates are dropped by passing the list through a HashSet. The list then
                // follows hash order, so entries are not processed in their stored order.
                Set<String> hs = new HashSet<>();
                hs.addAll(whitelistPackages);
                whitelistPackages.clear();
                whitelistPackages.addAll(hs);

                for (String wp : whitelistPackages) {
                    if (TextUtils.isEmpty(wp))
                        continue;

                    // Each entry is compiled as a regular expression and must match the whole
                    // package name. "com\\.corp\\..*" matches "com.corp.mail", and a plain name
                    // such as "com.a.b" still matches itself. An invalid pattern throws outside
                    // the inner try, which ends the method in the outer catch.
                    Pattern packagePattern = Pattern.compile(wp);
                    boolean fAllowed = false;

                    // enable every package that matches the whitelist entry
                    for (String bs : systemPackages) {
                        try {
                            if (!packagePattern.matcher(bs).matches())
                                continue;

                            // A match that is on the store-blocked list is only taken off that
                            // list; this pass does not unhide it. Taking it off is enough to keep
                            // the hide loop below from hiding it. removeAll drops every copy, not
                            // just the first.
                            if (storeBlackPackages.contains(bs)) {
                                storeBlackPackages.removeAll(Collections.singleton(bs));
                            } else {
                                // Otherwise the package is re-enabled if it is a system app, then
                                // unhidden, logged and recorded in the enabled-kind list.
                                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(bs, PackageManager.GET_UNINSTALLED_PACKAGES);
                                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                                    enableSystemApp(devicePolicyManager, componentName, applicationInfo.packageName);

                                setApplicationHidden(devicePolicyManager, componentName, bs, false);
                                PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Verbose, "AFW EnableApps: " + bs);
                                // Recording the package in the enabled-kind list is what lets the
                                // no-whitelist paths restore it later, since they only unhide
                                // packages found in that list.
                                PolicyRegistry.policyStore.addListEntry(bs, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                            }
                            // fAllowed is set once any candidate matches without throwing. A
                            // NameNotFoundException on every match leaves it false, so the
                            // literal-name fallback below still runs.
                            fAllowed = true;
                        } catch (PackageManager.NameNotFoundException ex) {
                            // Cannot enable a package that is not installed
                        } catch (Exception ex2) {
                            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable App WhiteList: ", ex2);
                        }
                    }

                    // When no candidate matched, the entry is tried as a literal package name. A
                    // regex entry such as "com.x.*" fails the lookup, throws NameNotFoundException
                    // and is skipped.
                    if (fAllowed == false) {
                        try {
                            // Check to see if we should enable
                            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(wp, PackageManager.GET_UNINSTALLED_PACKAGES);
                            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                                enableSystemApp(devicePolicyManager, componentName, applicationInfo.packageName);
                                setApplicationHidden(devicePolicyManager, componentName, wp, false);
                            } else {
                                setApplicationHidden(devicePolicyManager, componentName, wp, false);
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                            // Cannot enable a package that is not installed
                            continue;
                        } catch (Exception ex2) {
                            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable App WhiteList: ", ex2);
                        }
                    }
                }

                // hide every package that is left blocked
                for (String sb : storeBlackPackages) {
                    // Every package still on the store-blocked list after the whitelist pass is
                    // hidden and dropped from the enabled-kind list, so the restore paths below
                    // never unhide it.
                    try {
                        setApplicationHidden(devicePolicyManager, componentName, sb, true);
                        PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Verbose, "AFW DisableApp: " + sb);
                        PolicyRegistry.policyStore.removeListEntry(sb, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                    } catch (Exception ex) {
                        PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable App BlackList: ", ex);
                    }
                }
            }

            // The blacklist pass starts by dropping duplicates the same way the whitelist pass
            // does, so each pattern is applied once.
            if (blacklistPackages != null && blacklistPackages.size() > 0) {
                Set<String> hs = new HashSet<>();
                hs.addAll(blacklistPackages);
                blacklistPackages.clear();
                blacklistPackages.addAll(hs);

                // Group-assigned apps are taken off the store-blocked list, so no blacklist
                // pattern can hide them in the loop below.
                for (GroupsApplication groupApp : groupsPackages) {
                    storeBlackPackages.remove(groupApp.Identifier);
                }

                // A disallowed store is added to the blacklist as a literal entry, so the fallback
                // below hides it even when it is not store-blocked. An allowed store is taken off
                // the store-blocked list, so no pattern hides it. The browser and YouTube checks
                // follow the same rule.
                if (!policyRestrictions.AllowAppStore)
                    blacklistPackages.add("com.android.vending");
                else
                    storeBlackPackages.remove("com.android.vending");

                if (!policyRestrictions.AllowBrowser)
                    blacklistPackages.add("com.android.chrome");
                else
                    storeBlackPackages.remove("com.android.chrome");

                if (!policyRestrictions.AllowYouTube)
                    blacklistPackages.add("com.google.android.youtube");
                else
                    storeBlackPackages.remove("com.google.android.youtube");

                // The settings package and, further down, this app's own package are never
                // candidates for pattern hiding.
                storeBlackPackages.remove("com.android.settings");

                for (GroupsApplication groupApp : groupsPackages) {
                    storeBlackPackages.remove(groupApp.Identifier);
                }

                storeBlackPackages.remove(PolicyRegistry.appSettings.getContext().getPackageName());

                for (String bp : blacklistPackages) {
                    if (TextUtils.isEmpty(bp))
                        continue;

                    Pattern packagePattern = Pattern.compile(bp);
                    boolean fBlocked = false;

                    // hide every package that matches the blacklist entry
                    for (String bs : storeBlackPackages) {
                        try {
                            if (!packagePattern.matcher(bs).matches())
                                continue;

                            setApplicationHidden(devicePolicyManager, componentName, bs, true);
                            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Verbose, "AFW DisableApp: " + bs);
                            PolicyRegistry.policyStore.removeListEntry(bs, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);

                            if (systemPackages.contains(bs))
                                systemPackages.removeAll(Collections.singleton(bs));
                            fBlocked = true;
                        } catch (Exception ex) {
                            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable App BlackList: ", ex);
                        }
                    }

                    // When a pattern hid at least one package, the literal fallback is skipped for
                    // that entry.
                    if (fBlocked) {
                        continue;
                    }

                    // With no pattern hit, the entry is hidden as a literal package name. For
                    // example, the "com.android.vending" entry added when AllowAppStore is false
                    // is hidden here even if the store was never store-blocked.
                    try {
                        setApplicationHidden(devicePolicyManager, componentName, bp, true);
                        systemPackages.removeAll(Collections.singleton(bp));
                    } catch (Exception ex) {
                        PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable App BlackList: ", ex);
                    }
                }

                // With a blacklist but no whitelist, a remaining system package that no blacklist
                // pattern matches is unhidden only if it is already in the enabled-kind list.
                // Packages never recorded there stay as they are.
                if (whitelistPackages == null || whitelistPackages.size() == 0) {
                    // The enabled-kind list holds the packages that earlier runs recorded as
                    // unhidden, so only those can be restored here.
                    List<String> storedPackages = PolicyRegistry.policyStore.getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                    // re-enable stored packages that no blacklist entry blocks
                    for (String sp : systemPackages) {
                        try {
                            if (storeBlackPackages.contains(sp)) // don't unblock items that are blocked
                                continue;
                            boolean fAllowed = true;
                            // Every blacklist pattern is tested against sp, and any plain match
                            // clears fAllowed. Group apps have their match cancelled. This app, a
                            // disallowed store and a disallowed browser skip the pattern. A
                            // disallowed YouTube never clears fAllowed. For those packages, the
                            // enabled-kind list alone decides whether they are unhidden.
                            for (String bp : blacklistPackages) {
                                Pattern pattern = Pattern.compile(bp);
                                boolean matches = pattern.matcher(sp).matches();
                                // apps assigned through a group are not blocked
                                for (GroupsApplication groupApp : groupsPackages) {
                                    if (sp.equalsIgnoreCase(groupApp.Identifier)) {
                                        matches = false;
                                        break;
                                    }
                                }

                                if (sp.equalsIgnoreCase(PolicyRegistry.appSettings.getContext().getPackageName()))
                                    continue;

                                if (sp.equalsIgnoreCase("com.android.vending") && !policyRestrictions.AllowAppStore)
                                    continue;

                                if (sp.equalsIgnoreCase("com.android.chrome") && !policyRestrictions.AllowBrowser)
                                    continue;

                                if ((!sp.equalsIgnoreCase("com.google.android.youtube") || policyRestrictions.AllowYouTube) && matches) {
                                    fAllowed = false;
                                    break;
                                }
                            }

                            // Passing every pattern is not enough. The package is unhidden only if
                            // the enabled-kind list already holds it, and the entry is then
                            // written again.
                            if (fAllowed) {
                                // Check to see if we should enable
                                if (storedPackages.contains(sp)) {
                                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(sp, PackageManager.GET_UNINSTALLED_PACKAGES);
                                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                                        enableSystemApp(devicePolicyManager, componentName, applicationInfo.packageName);

                                    setApplicationHidden(devicePolicyManager, componentName, applicationInfo.packageName, false);
                                    PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Verbose, "AFW EnableApps: " + applicationInfo.packageName);
                                    PolicyRegistry.policyStore.addListEntry(sp, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                            // Cannot enable a package that is not installed
                        } catch (Exception ex) {
                            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable All Apps Post Blacklist: ", ex);
                        }
                    }
                }
            } else {
                // With neither list set, only the enabled-kind list decides what is unhidden. The
                // store and YouTube packages are hidden when the policy disallows them, and the
                // browser follows AllowBrowser either way.
                if (whitelistPackages == null || whitelistPackages.size() == 0) {
                    // As in the blacklist branch, the stored enabled-kind list limits which
                    // packages can be unhidden.
                    List<String> storedPackages = PolicyRegistry.policyStore.getStoredList(PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                    // blacklist and whitelist have been cleared.
                    // need to restore whitelist app store packages to default whitelist
                    for (String sp : systemPackages) {
                        try {
                            // A disallowed store is hidden and dropped from the enabled-kind list.
                            // An allowed one falls through to the stored-list check at the end of
                            // the loop.
                            if (sp.equalsIgnoreCase("com.android.vending") && !policyRestrictions.AllowAppStore) {
                                setApplicationHidden(devicePolicyManager, componentName, "com.android.vending", true);
                                PolicyRegistry.policyStore.removeListEntry(sp, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                                continue;
                            }

                            // Chrome is handled whether it is allowed or not, so turning
                            // AllowBrowser back on unhides and records it even if it was never in
                            // the enabled-kind list.
                            if (sp.equalsIgnoreCase("com.android.chrome")) {
                                setApplicationHidden(devicePolicyManager, componentName, "com.android.chrome", !policyRestrictions.AllowBrowser);
                                if (!policyRestrictions.AllowBrowser)
                                    PolicyRegistry.policyStore.removeListEntry(sp, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                                else
                                    PolicyRegistry.policyStore.addListEntry(sp, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                                continue;
                            }

                            // YouTube follows the same rule as the store. When it is allowed, only
                            // the enabled-kind list decides whether it is unhidden.
                            if (sp.equalsIgnoreCase("com.google.android.youtube") && !policyRestrictions.AllowYouTube) {
                                setApplicationHidden(devicePolicyManager, componentName, "com.google.android.youtube", true);
                                PolicyRegistry.policyStore.removeListEntry(sp, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                                continue;
                            }

                            // Any other candidate is unhidden and re-enabled if it is a system
                            // app, but only when the enabled-kind list holds it. A package that is
                            // not installed throws NameNotFoundException and is skipped.
                            if (storedPackages.contains(sp)) {
                                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(sp, PackageManager.GET_UNINSTALLED_PACKAGES);
                                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                                    enableSystemApp(devicePolicyManager, componentName, applicationInfo.packageName);

                                setApplicationHidden(devicePolicyManager, componentName, applicationInfo.packageName, false);
                                PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Verbose, "AFW EnableApps: " + applicationInfo.packageName);
                                PolicyRegistry.policyStore.addListEntry(sp, PolicyRegistry.policyListSource, PolicyRegistry.enabledKind);
                            }
                        } catch (PackageManager.NameNotFoundException ex) {
                            // Cannot enable a package that is not installed
                        } catch (Exception ex) {
                            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable App BlackList: ", ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Black/White failure", ex);
        }
    }

    /**
     * Clears the package's persistent preferred activities. Only device owners do this, and
     * failures are ignored.
     */
    @TargetApi(21)
    public static void clearPreferredActivities(Context context, ComponentName componentName, String packageName) {
        try {
            if (isDeviceOwner(context)) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                devicePolicyManager.clearPackagePersistentPreferredActivities(componentName, packageName);
            }
        } catch (Exception ex) {
            // no preferred apps to clear
        }
    }

    /**
     * DONT_KILL_APP keeps the owning process running after the state change. There is no try
     * block, so a failure reaches the caller.
     */
    public static void setComponentEnabled(Context context, ComponentName componentName, boolean enabled) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Acts only when this app is device owner. From API 30 it switches location on or off through
     * setLocationEnabled. On older releases it writes LOCATION_MODE as a secure setting. Any value
     * other than Required or Disabled leaves location as it is, and errors are logged.
     */
    @TargetApi(21)
    public static void setLocationSetting(ReportDeviceLocationSetting locationSetting, Context context, ComponentName deviceAdmin) {
        try {
            if (isDeviceOwner(context)) {
                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (Build.VERSION.SDK_INT >= 30) {
                    if (isDeviceOwner(context)) {
                        PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Debug, "setLocationSetting" + locationSetting.toString());
                        if (locationSetting == ReportDeviceLocationSetting.Required)
                            dpm.setLocationEnabled(deviceAdmin, true);
                        else if (locationSetting == ReportDeviceLocationSetting.Disabled)
                            dpm.setLocationEnabled(deviceAdmin, false);
                    }
                } else {
                    String locationSettingStatus;

                    if (locationSetting == ReportDeviceLocationSetting.Required)
                        locationSettingStatus = Integer.toString(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                    else if (locationSetting == ReportDeviceLocationSetting.Disabled)
                        locationSettingStatus = Integer.toString(Settings.Secure.LOCATION_MODE_OFF);
                    else
                        return;

                    dpm.setSecureSetting(deviceAdmin, Settings.Secure.LOCATION_MODE, locationSettingStatus);
                }
            }
        } catch (Exception ex) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "setLocationSetting", ex);
        }
    }

    /**
     * Returns false below API 22, and also when the custom launch action resolves to exactly one
     * activity. Otherwise, if this app is not yet profile owner, it starts managed-profile
     * provisioning for a result under requestCode. The admin component goes in both the
     * provisioning and device-admin extras. It returns true even when no activity can handle the
     * provisioning intent and nothing is started.
     */
    @TargetApi(23)
    public static boolean provisionManagedProfile(Activity activity, ComponentName adminComponent, int requestCode) {
        if (!isApi22OrLater(activity))
            return false;

        PackageManager packageManager = activity.getPackageManager();
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (!devicePolicyManager.isProfileOwnerApp(activity.getPackageName())) {
            Intent launchIntent = getLaunchIntent(activity);
            if (launchIntent != null)
                return false;

            // have not created profile yet
            Intent provisioningIntent = new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
            provisioningIntent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, adminComponent);
            provisioningIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            if (provisioningIntent.resolveActivity(packageManager) != null)
                activity.startActivityForResult(provisioningIntent, requestCode);
        }

        return true;
    }

    /**
     * Returns true only for an installed package that the platform reports as hidden. It returns
     * false when this app is neither device nor profile owner, when the package is unknown or not
     * installed for this user, and on any error.
     */
    @TargetApi(21)
    public static boolean isApplicationHidden(ComponentName componentName, String packageName, Context context) {
        boolean isHidden = false;
        try {
            if (isDeviceOwner(context) || isProfileOwner(context)) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                PackageManager packageManager = context.getPackageManager();

                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) != 0) {
                        isHidden = devicePolicyManager.isApplicationHidden(componentName, packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // no change
                }
            }
        } catch (Exception ex) {
            Log.e("AndroidWork", ex.getMessage());
        }
        return isHidden;
    }

    /**
     * The result is true when the call was made on API 22 or later without throwing. Any exception
     * is swallowed and gives false.
     */
    @TargetApi(21)
    public static boolean setUninstallBlocked(Context context, ComponentName componentName, String packageName, boolean blocked) {
        boolean allowed = false;
        try {
            if (isApi22OrLater(context)) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                devicePolicyManager.setUninstallBlocked(componentName, packageName, blocked);
                allowed = true;
            }
        } catch (Exception ex) {
        }

        return allowed;
    }

    /**
     * Joins the accounts with commas: ["a","b"] becomes "a,b". The store's current restriction
     * bundle is copied first, so its other keys are kept. An empty list removes allowed_accounts
     * instead of writing an empty value. The method returns false only when something throws.
     */
    public static boolean setAllowedGooglePlayAccounts(Context context, ComponentName componentName, List<String> allowedAccounts) {
        boolean allowed = true;

        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            Bundle defApp = null;
            String allowedAccountsString = null;

            Iterator<String> aIterator = allowedAccounts.iterator();

            while (aIterator.hasNext()) {
                String account = aIterator.next();
                if (allowedAccountsString == null)
                    allowedAccountsString = account;
                else
                    allowedAccountsString += "," + account;
            }

            if (Build.VERSION.SDK_INT >= 21)
                defApp = devicePolicyManager.getApplicationRestrictions(componentName, "com.android.vending");

            Bundle newApp = new Bundle(defApp);
            if (allowedAccountsString == null) {
                newApp.remove("allowed_accounts");
            } else {
                newApp.putString("allowed_accounts", allowedAccountsString);
            }

            if (Build.VERSION.SDK_INT >= 21)
                devicePolicyManager.setApplicationRestrictions(componentName, "com.android.vending", newApp);

        } catch (Exception ex) {
            allowed = false;

            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Unable to setAllowedGooglePlayAccounts", ex);
        }

        return allowed;
    }

    /**
     * allowed true clears the named restriction and false adds it. It acts only for a device or
     * profile owner, and exceptions are swallowed.
     */
    @TargetApi(21)
    public static boolean setUserRestrictionFlag(Context context, ComponentName componentName, boolean allowed, String restrictionName) {
        boolean hasRestriction = false;
        try {
            if (isDeviceOwner(context) || isProfileOwner(context)) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                if (allowed) {
                    devicePolicyManager.clearUserRestriction(componentName, restrictionName);
                } else {
                    devicePolicyManager.addUserRestriction(componentName, restrictionName);
                }
            }
        } catch (Exception ex) {
        }

        return hasRestriction;
    }

    /**
     * Steps run in a fixed order: app visibility first, then user restrictions grouped by API
     * level, then app configurations and the keyguard. A Boolean left null generally clears its
     * restriction, which is the permissive choice. Returns true only when this app is an owner and
     * no step threw. A throw partway leaves the earlier steps applied and returns false.
     */
    @TargetApi(21)
    public static boolean setPolicySettings(DevicePolicyRestrictions policyRestrictions, Context context, ComponentName componentName) {
        boolean fRet = false;

        Bundle userRestrictions = new Bundle();

        try {
            if (isDeviceOwner(context) || isProfileOwner(context)) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        // This snapshot of current restrictions is read only by the share-location
                        // step. Below API 24 the bundle stays empty.
                        userRestrictions = devicePolicyManager.getUserRestrictions(componentName);
                    } catch (Exception ex) {
                        PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "error getting user restrictions", ex);
                    }
                }

                // Installs are allowed while the app passes run. The AllowAppInstallation step
                // near the end sets DISALLOW_INSTALL_APPS again as the policy requires.
                setUserRestrictionFlag(context, componentName, true, UserManager.DISALLOW_INSTALL_APPS);

                if (isDeviceOwner(context)) {
                    applyAppBlacklistWhitelist(context, componentName, policyRestrictions);
                } else {
                    if (isProfileOwner(context)) {
                        enableProfileAssignedApps(context, componentName);
                    }
                }

                if (Build.VERSION.SDK_INT >= 24) {
                    if (isDeviceOwner(context)) {
                        // Data roaming is changed only by a device owner. Only the value Disable
                        // adds the restriction; null or any other setting clears it.
                        if (policyRestrictions.DataRoaming != null && policyRestrictions.DataRoaming == RoamingSetting.Disable) {
                            devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_DATA_ROAMING);
                        } else {
                            devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_DATA_ROAMING);
                        }
                    }

                    if (policyRestrictions.allowSetUserIcon != null && !policyRestrictions.allowSetUserIcon)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_SET_USER_ICON);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_SET_USER_ICON);

                    if (policyRestrictions.allowSetWallpaper != null && !policyRestrictions.allowSetWallpaper)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_SET_WALLPAPER);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_SET_WALLPAPER);

                    // In corporate-only mode the allowed list holds the stored Google Play
                    // account, and only once AndroidWorkUserCreated is true. An empty list removes
                    // the allowed_accounts key from the store's configuration.
                    List<String> AllowedGooglePlayAccounts = new ArrayList<>();

                    if (policyRestrictions.AllowAppStoreCorporateOnly) {
                        String userAccount = PolicyRegistry.settings.GMPEmailAccount.getValue();
                        Boolean hasAndroidWorkUserCreated = PolicyRegistry.settings.AndroidWorkUserCreated.getValue();

                        if (userAccount != null && userAccount.length() > 0 && hasAndroidWorkUserCreated)
                            AllowedGooglePlayAccounts.add(userAccount);
                    }
                    setAllowedGooglePlayAccounts(context, componentName, AllowedGooglePlayAccounts);
                }

                if (Build.VERSION.SDK_INT >= 23) {

                    if (isDeviceOwner(context)) {
                        // A null AllowStatusBarExpansion re-enables the status bar.
                        if (policyRestrictions.AllowStatusBarExpansion != null)
                            devicePolicyManager.setStatusBarDisabled(componentName, !policyRestrictions.AllowStatusBarExpansion);
                        else
                            devicePolicyManager.setStatusBarDisabled(componentName, false);

                        // Disable Keyguard
                        if (policyRestrictions.enableKeyguard != null) {
                            // If disabling the keyguard fails, keyguardHelper is asked to turn the
                            // keyguard off and the call is retried once. The retry result is not
                            // used here, because setKeyguardSetting at the end applies the stored
                            // value again.
                            boolean disableKeyguard = !policyRestrictions.enableKeyguard;
                            boolean kgDisabled = devicePolicyManager.setKeyguardDisabled(componentName, disableKeyguard);
                            if (disableKeyguard && !kgDisabled) {
                                // try again
                                PolicyRegistry.keyguardHelper.setKeyguardEnabled(false);
                                kgDisabled = devicePolicyManager.setKeyguardDisabled(componentName, disableKeyguard);
                            }
                        } else {
                            devicePolicyManager.setKeyguardDisabled(componentName, false);
                        }

                        if (policyRestrictions.allowNetworkReset != null) {
                            if (!policyRestrictions.allowNetworkReset) {
                                devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_NETWORK_RESET);
                            } else {
                                // Clearing happens only when UserManager reports the restriction
                                // as set.
                                if (userManager.hasUserRestriction(UserManager.DISALLOW_NETWORK_RESET))
                                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_NETWORK_RESET);
                            }

                        } else {
                            if (userManager.hasUserRestriction(UserManager.DISALLOW_NETWORK_RESET))
                                devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_NETWORK_RESET);
                        }

                        if (policyRestrictions.allowSafeBoot != null && !policyRestrictions.allowSafeBoot)
                            devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_SAFE_BOOT);
                        else
                            devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_SAFE_BOOT);

                        if (policyRestrictions.enableMuteMasterVolume != null)
                            devicePolicyManager.setMasterVolumeMuted(componentName, policyRestrictions.enableMuteMasterVolume);
                        else
                            devicePolicyManager.setMasterVolumeMuted(componentName, false);

                        if (policyRestrictions.AllowUSB != null && !policyRestrictions.AllowUSB) {
                            devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_USB_FILE_TRANSFER);
                        } else
                            devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_USB_FILE_TRANSFER);


                        if (policyRestrictions.SMS != null) {
                            if (policyRestrictions.SMS == MessagingAppSetting.Block)
                                devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_SMS);
                            else
                                devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_SMS);
                        } else
                            devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_SMS);

                        if (policyRestrictions.allowAddUser != null && !policyRestrictions.allowAddUser) {
                            devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_ADD_USER);
                        } else
                            devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_ADD_USER);

                    } else {
                        // A profile owner controls Bluetooth contact sharing instead of the
                        // device-owner settings above. Null leaves sharing enabled.
                        if (policyRestrictions.enableBluetoothContactSharing != null)
                            devicePolicyManager.setBluetoothContactSharingDisabled(componentName, !policyRestrictions.enableBluetoothContactSharing);
                        else
                            devicePolicyManager.setBluetoothContactSharingDisabled(componentName, false);
                    }

                    // A null setting selects PERMISSION_POLICY_PROMPT, so the user decides. true
                    // auto-grants and false auto-denies runtime permissions.
                    if (policyRestrictions.enablePermissionPolicyAutoGrant != null) {
                        if (policyRestrictions.enablePermissionPolicyAutoGrant)
                            devicePolicyManager.setPermissionPolicy(componentName, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT);
                        else
                            devicePolicyManager.setPermissionPolicy(componentName, DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY);

                    } else devicePolicyManager.setPermissionPolicy(componentName, DevicePolicyManager.PERMISSION_POLICY_PROMPT);

                    if (policyRestrictions.allowParentProfileAppLinking != null && policyRestrictions.allowParentProfileAppLinking) {
                        // This key is set by name. Unlike the disallow keys around it, it is added
                        // when the flag is true and cleared otherwise.
                        devicePolicyManager.addUserRestriction(componentName, "allow_parent_profile_app_linking");

                    } else
                        devicePolicyManager.clearUserRestriction(componentName, "allow_parent_profile_app_linking");
                }

                // From here on, every nullable Boolean follows the same rule. Only an explicit
                // false adds the restriction; null or true clears it.
                if (policyRestrictions.allowConfigVPN != null && !policyRestrictions.allowConfigVPN)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CONFIG_VPN);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CONFIG_VPN);

                if (policyRestrictions.allowConfigWIFI != null && !policyRestrictions.allowConfigWIFI)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CONFIG_WIFI);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CONFIG_WIFI);

                if (policyRestrictions.allowDebugging != null && !policyRestrictions.allowDebugging)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_DEBUGGING_FEATURES);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_DEBUGGING_FEATURES);

                if (policyRestrictions.allowOutgoingBeam != null && !policyRestrictions.allowOutgoingBeam)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_OUTGOING_BEAM);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_OUTGOING_BEAM);

                if (policyRestrictions.allowRemoveUser != null && !policyRestrictions.allowRemoveUser)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_REMOVE_USER);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_REMOVE_USER);


                if (policyRestrictions.allowOutgoingCalls != null && !policyRestrictions.allowOutgoingCalls)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_OUTGOING_CALLS);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_OUTGOING_CALLS);


                if (policyRestrictions.allowConfigBluetooth != null && !policyRestrictions.allowConfigBluetooth)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CONFIG_BLUETOOTH);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CONFIG_BLUETOOTH);


                if (policyRestrictions.allowConfigCredentials != null && !policyRestrictions.allowConfigCredentials)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CONFIG_CREDENTIALS);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CONFIG_CREDENTIALS);


                if (policyRestrictions.AllowScreenShot != null)
                    devicePolicyManager.setScreenCaptureDisabled(componentName, !policyRestrictions.AllowScreenShot);
                else
                    devicePolicyManager.setScreenCaptureDisabled(componentName, false);

                if (policyRestrictions.allowCrossProfileCopyPaste != null && !policyRestrictions.allowCrossProfileCopyPaste)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);


                if (policyRestrictions.allowShareLocation != null && !policyRestrictions.allowShareLocation) {
                    // The restriction is added only when the snapshot does not show it. Below API
                    // 24 the snapshot is empty, and getBoolean defaults to false, so the
                    // restriction is always added there.
                    if (!userRestrictions.getBoolean(UserManager.DISALLOW_SHARE_LOCATION))
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_SHARE_LOCATION);
                } else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_SHARE_LOCATION);


                if (policyRestrictions.AllowAppInstallation != null && !policyRestrictions.AllowAppInstallation)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_INSTALL_APPS);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_INSTALL_APPS);


                if (policyRestrictions.allowAppUninstall != null && !policyRestrictions.allowAppUninstall)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_UNINSTALL_APPS);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_UNINSTALL_APPS);


                if (policyRestrictions.allowAppsControl != null && !policyRestrictions.allowAppsControl)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_APPS_CONTROL);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_APPS_CONTROL);


                // Disallowing non-verified apps adds ENSURE_VERIFY_APPS, which makes package
                // verification mandatory.
                if (policyRestrictions.AllowNonVerifiedApps != null && !policyRestrictions.AllowNonVerifiedApps)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.ENSURE_VERIFY_APPS);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.ENSURE_VERIFY_APPS);


                if (policyRestrictions.AllowNonMarketApps != null && !policyRestrictions.AllowNonMarketApps)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);

                if (policyRestrictions.allowAccountModify != null && !policyRestrictions.allowAccountModify)
                    devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_MODIFY_ACCOUNTS);
                else
                    devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_MODIFY_ACCOUNTS);

                // These restrictions are applied only for a device owner. A profile owner gets
                // only the cross-profile caller-ID setting in the else branch.
                if (isDeviceOwner(context)) {

                    if (policyRestrictions.allowCreateWindows != null && !policyRestrictions.allowCreateWindows)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CREATE_WINDOWS);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CREATE_WINDOWS);

                    if (policyRestrictions.allowUnmuteMicrophone != null && !policyRestrictions.allowUnmuteMicrophone)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_UNMUTE_MICROPHONE);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_UNMUTE_MICROPHONE);

                    if (policyRestrictions.AllowSDCard != null && !policyRestrictions.AllowSDCard)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA);


                    if (policyRestrictions.AllowFactoryReset != null && !policyRestrictions.AllowFactoryReset)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_FACTORY_RESET);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_FACTORY_RESET);

                    if (policyRestrictions.AllowTethering != null && !policyRestrictions.AllowTethering)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CONFIG_TETHERING);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CONFIG_TETHERING);

                    if (policyRestrictions.allowAdjustVolume != null && !policyRestrictions.allowAdjustVolume)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_ADJUST_VOLUME);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_ADJUST_VOLUME);

                    if (policyRestrictions.allowConfigCellBroadcasts != null && !policyRestrictions.allowConfigCellBroadcasts)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CONFIG_CELL_BROADCASTS);

                    if (policyRestrictions.allowConfigMobileNetworks != null && !policyRestrictions.allowConfigMobileNetworks)
                        devicePolicyManager.addUserRestriction(componentName, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);
                    else
                        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_CONFIG_MOBILE_NETWORKS);

                    // A null setting stops requiring automatic time.
                    if (policyRestrictions.enableAutoTimeRequired != null)
                        devicePolicyManager.setAutoTimeRequired(componentName, policyRestrictions.enableAutoTimeRequired);
                    else
                        devicePolicyManager.setAutoTimeRequired(componentName, false);
                } else {
                    if (policyRestrictions.allowCrossProfileCallerId != null)
                        devicePolicyManager.setCrossProfileCallerIdDisabled(componentName, !policyRestrictions.allowCrossProfileCallerId);
                    else
                        devicePolicyManager.setCrossProfileCallerIdDisabled(componentName, false);
                }

                // App configurations come after all restrictions. A failure inside that call is
                // logged there and does not change fRet.
                applyAppRestrictions(context, componentName);

                // The keyguard is set again from the stored restrictions in the database, not from
                // the policyRestrictions argument.
                setKeyguardSetting(context, componentName);

                fRet = true;
            }
        } catch (Exception ex) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "setPolicySettings", ex);
        }

        return fRet;
    }

    /**
     * Returns the custom launch intent only when exactly one activity handles it. With zero or
     * several handlers it returns null, so callers never reach a chooser or an
     * ActivityNotFoundException.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent launchIntent = new Intent("com.pelvatix.mdm.AndroidWork.ACTION_LAUNCH");

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchResolvers = pm.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);

        if (launchResolvers == null || launchResolvers.size() == 0
                || launchResolvers.size() > 1) {
            return null;
        }

        return launchIntent;
    }

    /**
     * From API 24 the package is suspended. Older releases fall back to hiding it, which also
     * removes it from the launcher. The list of packages that failed to suspend is not checked.
     */
    public static void setPackageSuspended(DevicePolicyManager dpm, ComponentName componentName, String packageName, boolean suspended) {

        if (Build.VERSION.SDK_INT >= 24) {
            dpm.setPackagesSuspended(componentName, new String[]{packageName}, suspended);
        } else
            setApplicationHidden(dpm, componentName, packageName, suspended);
    }

    /**
     * Clears the persistent preferred activities of this app's own package, for a device owner
     * only. Errors are ignored.
     */
    @TargetApi(21)
    public static void clearPackagePreferredActivities(Context context, ComponentName deviceAdminReceiver) {
        try {
            if (isDeviceOwner(context)) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                devicePolicyManager.clearPackagePersistentPreferredActivities(deviceAdminReceiver, context.getPackageName());
            }
        } catch (Exception ex) {
            // no preferred apps to clear
        }
    }

    /**
     * Asks DpcSupportManager to add an account for packageName, then blocks the calling thread for
     * up to five minutes for the callback. Returns false on error, on timeout or when interrupted.
     * If the callback is delivered on the calling thread, it cannot run until the wait has timed
     * out.
     */
    public static boolean installAppAndWait(Context context, ComponentName deviceAdminReceiver, String packageName) {
        // The local class gives the callback and the waiting thread one shared monitor and a
        // result field; done keeps a callback that comes before the wait from being lost.
        class SyncResult {
            Object lock = new Object();
            public boolean success;
            public boolean done;
        }
        final SyncResult result = new SyncResult();
        try {
            DpcSupportManager dpcSupportManager = new DpcSupportManager(context, deviceAdminReceiver);
            dpcSupportManager.addAccount(packageName, new AddAccountCallback() {
                @Override
                public void onSuccess(Account account, String authToken) {
                    synchronized (result.lock) {
                        result.success = true;
                        result.done = true;
                        result.lock.notify();
                    }

                    // The account name is saved after the lock is released. The waiting thread may
                    // therefore resume before this setting is written.
                    PolicyRegistry.settings.GMPEmailAccount.setValue(account.name);
                }

                @Override
                public void onError(AddAccountCallback.AddAccountErrorCode errorCode) {
                    synchronized (result.lock) {
                        result.success = false;
                        result.done = true;
                        result.lock.notify();
                    }
                }
            });

            synchronized (result.lock) {
                if (!result.done) {
                    // 5 * 60 * 1000 = 300000 ms, so a callback that never arrives leaves success
                    // false after five minutes.
                    result.lock.wait(5 * 60 * 1000);
                }
            }
        } catch (Exception ex) {

        }

        return result.success;
    }

    /**
     * Makes the store and the GMS package visible, enables the managed configurations proxy, and
     * for a device owner clears the add-user and modify-accounts restrictions. It then asks
     * DpcSupportManager to ensure the working environment. With wait false it returns at once,
     * usually with false. With wait true it blocks up to five minutes and returns the callback's
     * result.
     */
    @TargetApi(21)
    public static boolean updatePlayServices(Context context, ComponentName componentName, boolean wait) {
        class PlayUpdateResult {
            Object lock = new Object();
            public boolean success;
            public boolean done;
        }

        final PlayUpdateResult result = new PlayUpdateResult();

        try {
            if (isDeviceOwner(context) || isProfileOwner(context)) {
                DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                // Resets app settings state before the status updates that follow are written.
                PolicyRegistry.appSettings.reset();

                if (isApplicationHidden(componentName, "com.android.vending", context)) {

                    enableSystemApp(devicePolicyManager, componentName, "com.android.vending");
                    setApplicationHidden(devicePolicyManager, componentName, "com.android.vending", false);
                }

                if (isApplicationHidden(componentName, "com.google.android.gms", context)) {
                    enableSystemApp(devicePolicyManager, componentName, "com.google.android.gms");
                    setApplicationHidden(devicePolicyManager, componentName, "com.google.android.gms", false);
                }
                Log.d("AndroidWork", "Check Play Version");
                ManagedConfigurationsProxyEnabler proxyEnabler = new ManagedConfigurationsProxyEnabler(context, componentName);
                proxyEnabler.enable();

                DpcSupportManager dpcSupportManager = new DpcSupportManager(context, componentName);
                PolicyRegistry.appSettings.setStatus("Updating Google Play Services", false, "GOOGLEPLAY", "");

                if (isDeviceOwner(context)) {
                    DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    // These two restrictions stay cleared after this method. They are set again
                    // only when setPolicySettings runs.
                    dpm.clearUserRestriction(componentName, UserManager.DISALLOW_ADD_USER);
                    dpm.clearUserRestriction(componentName, UserManager.DISALLOW_MODIFY_ACCOUNTS);
                }

                dpcSupportManager.ensureWorkingEnvironment(new EnsureCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            synchronized (result.lock) {
                                Log.d("AndroidWork", "Check Play Version OK");
                                result.success = true;
                                result.done = true;
                                PolicyRegistry.appSettings.setStatus("Google Play services updated", true, "GOOGLEPLAY", "");

                                // The waiter is notified only when wait is true. Otherwise nobody
                                // is blocked on the lock, and the callback just records the
                                // status.
                                if (wait) {
                                    result.lock.notify();
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("AndroidWork", "Check Play Version - " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(EnsureCallback.EnsureErrorCode errorCode) {
                        try {
                            synchronized (result.lock) {
                                Log.d("AndroidWork", "Check Play Version Failed");
                                result.success = false;
                                result.done = true;

                                PolicyRegistry.appSettings.setStatus("Google Play update deferred", true, "GOOGLEPLAY", "");

                                if (wait) {
                                    result.lock.notify();
                                }
                            }
                        } catch (Exception ex) {
                            Log.d("AndroidWork", "Check Play Version Failed - " + ex.getMessage());
                        }
                    }
                });

                if (wait) {
                    synchronized (result.lock) {
                        if (!result.done) {
                            result.lock.wait(5 * 60 * 1000);
                        }
                        // A timeout, an error and an interrupted wait all record the deferred
                        // status. After onError, this writes the same status a second time.
                        if (result.success == false) {
                            PolicyRegistry.appSettings.setStatus("Google Play Update Deferred", true, "GOOGLEPLAY", "");
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("AndroidWork", ex.getMessage());
        }
        return result.success;
    }

    /**
     * The profile-owner form of app visibility: every group-assigned app is unhidden, and system
     * apps are re-enabled first. A package that is not installed is logged and skipped, and the
     * loop moves on to the next app.
     */
    @TargetApi(21)
    public static void enableProfileAssignedApps(Context context, ComponentName componentName) {
        try {
            List<GroupsApplication> groupsApplications = PolicyRegistry.policyStore.getGroupsApplications();
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            for (GroupsApplication groupApp : groupsApplications) {
                PackageManager packageManager = context.getPackageManager();
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(groupApp.Identifier, PackageManager.GET_UNINSTALLED_PACKAGES);

                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        enableSystemApp(devicePolicyManager, componentName, applicationInfo.packageName);
                    }

                    setApplicationHidden(devicePolicyManager, componentName, applicationInfo.packageName, false);
                } catch (PackageManager.NameNotFoundException error) {
                    PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable Profile Assigned App: ", error);
                }
            }
        } catch (Exception ex2) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "Enable Profile Assigned App: ", ex2);
        }
    }

    @TargetApi(23)
    public static boolean isApi22OrLater(Context context) {
        // The context argument is not read; only the running SDK level decides.
        return Build.VERSION.SDK_INT >= 22;
    }

    @TargetApi(23)
    public static boolean isDeviceOwner(Context context) {
        // Below API 22 this is false without asking DevicePolicyManager.
        if (!AndroidWorkPolicy.isApi22OrLater(context))
            return false;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    /**
     * Names the profile after this app's package and enables it, but only when this app is profile
     * owner. It returns true on API 22 or later even when nothing was done.
     */
    @TargetApi(23)
    public static boolean enableProfile(Context context, ComponentName deviceAdmin) {
        if (!AndroidWorkPolicy.isApi22OrLater(context))
            return false;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();

        if (devicePolicyManager.isProfileOwnerApp(packageName)) {
            devicePolicyManager.setProfileName(deviceAdmin, packageName);
            devicePolicyManager.setProfileEnabled(deviceAdmin);
        }

        return true;
    }

    @TargetApi(23)
    public static boolean isProfileOwner(Context context) {
        if (!AndroidWorkPolicy.isApi22OrLater(context))
            return false;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }

    @TargetApi(23)
    public static boolean addCrossProfileIntentFilters(Context context, ComponentName deviceAdminReceiver) {
        if (!AndroidWorkPolicy.isApi22OrLater(context))
            return false;

        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelvatix.mdm.AndroidWork.ACTION_REQUEST_CREDENTIALS");
        filter.addAction("com.pelvatix.mdm.AndroidWork.ACTION_LAUNCH");

        // The filter is added in both directions, so intents carrying either custom action can
        // resolve to activities in the other profile. getLaunchIntent depends on this when the
        // handler lives across the profile boundary.
        devicePolicyManager.addCrossProfileIntentFilter(deviceAdminReceiver, filter, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED | DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
        return true;
    }

    @TargetApi(21)
    public static void allowFactoryReset(Context context, ComponentName deviceOwner) {
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // Only clears DISALLOW_FACTORY_RESET. Failures are logged, and the method returns
            // normally.
            devicePolicyManager.clearUserRestriction(deviceOwner, UserManager.DISALLOW_FACTORY_RESET);
        } catch (Exception e) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "setFactoryResetProtection", e);
        }
    }

    /**
     * Returns false without starting anything when the launch action does not resolve to exactly
     * one activity.
     */
    public static boolean launchLauncherActivity(Context context) {
        Intent launchIntent = getLaunchIntent(context);
        if (launchIntent == null)
            return false;

        context.startActivity(launchIntent);
        return true;
    }

    @TargetApi(21)
    public static boolean canUninstallApps(Context context) {
        // Defaults to true, so a failure to query UserManager reports that uninstalling is
        // allowed.
        boolean canUninstall = true;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            canUninstall = !userManager.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS);
        } catch (Exception e) {
        }

        return canUninstall;
    }

    public static boolean isManagedProfile(Context context, ComponentName deviceAdminReceiver) {
        final DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // From API 24 the answer comes from DevicePolicyManager. On API 22 and 23 it is true
        // without any check. A SecurityException gives false. Below API 22, isProfileOwner also
        // returns false, so the result there is false too.
        if (isApi22OrLater(context)) {
            try {
                if (Build.VERSION.SDK_INT >= 24)
                    return dpm.isManagedProfile(deviceAdminReceiver);
                else
                    return true;
            } catch (SecurityException e) {
                // Intentionally does nothing
            }
            return false;
        }

        return isProfileOwner(context);
    }

    /**
     * Another profile of this user, which is the work profile once managed-profile provisioning
     * has created it; null while there is none.
     */
    @TargetApi(21)
    public static UserHandle getWorkProfile(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        for (UserHandle profile : userManager.getUserProfiles()) {
            // The first profile that is not this process's own user wins. With several other
            // profiles, list order decides which one is returned.
            if (!profile.equals(Process.myUserHandle()))
                return profile;
        }
        return null;
    }

    /**
     * Google Play services are required only once the company has Android for Work (managed
     * Google Play) turned on; until then setup may go on without them.
     */
    public static boolean isPlayServicesOptional(Context context) {
        // Runtime settings are initialized before they are read. The result is true only when
        // AndroidWorkEnabled is exactly FALSE, so a null value counts as required.
        MdmRuntime.initialize(context);
        return Boolean.FALSE.equals(PolicyRegistry.settings.AndroidWorkEnabled.getValue());
    }

    /**
     * Asks DpcSupportManager to remove all accounts and waits up to 30 seconds for the callback.
     * Returns true only when removal reported success; an error, a timeout or an exception gives
     * false.
     */
    public static boolean checkDpcSupportReady(Context context, ComponentName deviceAdminReceiver) {
        class DpcReadyResult {
            Object lock = new Object();
            public boolean success;
            public boolean done;
        }

        final DpcReadyResult result = new DpcReadyResult();

        try {
            final DpcSupportManager dpcManager = new DpcSupportManager(context, deviceAdminReceiver);
            dpcManager.removeAllAccounts(new RemoveAccountsCallback() {
                @Override
                public void onSuccess() {
                    synchronized (result.lock) {
                        result.success = true;
                        result.done = true;
                        result.lock.notify();
                    }
                }

                @Override
                public void onError(RemoveAccountsCallback.RemoveAccountsErrorCode errorCode) {
                    synchronized (result.lock) {
                        result.success = false;
                        result.done = true;
                        result.lock.notify();
                    }
                }
            });

            synchronized (result.lock) {
                if (!result.done) {
                    result.lock.wait(30 * 1000);
                }
            }
        } catch (Exception ex) {
        }

        return result.success;
    }

    /**
     * Applies the keyguard setting from the stored DevicePolicyRestrictions, with default values
     * filled in first. Returns true without any change when this app is not device owner. For a
     * device owner it returns whether disabling succeeded, retrying once after keyguardHelper
     * turns the keyguard off. When enableKeyguard is null, the keyguard is re-enabled and the
     * result stays false.
     */
    @TargetApi(23)
    public static boolean setKeyguardSetting(Context context, ComponentName deviceAdmin) {
        boolean success = false;

        try {
            if (isDeviceOwner(context)) {
                DevicePolicyRestrictions policyRestrictions = PolicyRegistry.database.getModelStore(DevicePolicyRestrictions.class).get();
                DevicePolicyRestrictions.SetDefaultValues(policyRestrictions, false);

                DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

                if (policyRestrictions.enableKeyguard != null) {
                    boolean disableKeyguard = !policyRestrictions.enableKeyguard;
                    boolean kgDisabled = dpm.setKeyguardDisabled(deviceAdmin, disableKeyguard);
                    success = kgDisabled;
                    if (disableKeyguard && !kgDisabled) {
                        // try again
                        PolicyRegistry.keyguardHelper.setKeyguardEnabled(false);
                        kgDisabled = dpm.setKeyguardDisabled(deviceAdmin, disableKeyguard);
                        success = kgDisabled;
                    }
                } else {
                    dpm.setKeyguardDisabled(deviceAdmin, false);
                }
            } else
                success = true;

        } catch (Exception ex) {
            PolicyRegistry.logger.log("AndroidWork", Logger.LogLevel.Error, "setKeyGuardSetting", ex);
        }

        return success;
    }
}
