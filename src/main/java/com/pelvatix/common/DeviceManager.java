/*
 * Gathers facts about the device for reporting (identifiers, hardware and OS properties, storage,
 * battery, telephony, location, installed apps and network usage) and runs enrollment steps that
 * send their progress to the install screen as local broadcasts through updateStatus. Most
 * identifier and telephony getters go through read, which turns a thrown exception or a null into
 * "", so callers get a string even without a permission, SIM or service. The only state is the
 * context given at construction and applicationsProcessed, which applyApplications sets. The
 * enrollment methods write PolicyRegistry.settings and the database. requestUserCredentials posts
 * its dialog to the main thread and retries the install once a portal password is stored.
 */
package com.pelvatix.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvatix.common.JSONWebServices.Controllers.RovaClientController;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyWebClip;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyRestrictions;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.InstalledApplication;
import com.pelvatix.common.JSONWebServices.Models.NetworkUsage;
import com.pelvatix.common.JSONWebServices.Models.PolicySettingsParameters;
import com.pelvatix.common.JSONWebServices.Models.ResponseModels.GetEncryptionKey;
import com.pelvatix.mdm.LockedBootService;
import com.pelvatix.mdm.MdmApp;
import com.pelvatix.mdm.MdmRuntime;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * What the client knows about the device it runs on, and the enrollment steps that report back
 * to the install screen.
 */
public class DeviceManager {
    private static final String logTag = "DeviceManager";
    /** The install screen's progress event; the same one the install manager reports. */
    public static final String ACTION_INSTALL_PROGRESS = "com.pelvatix.mdm.installprogress";
    /**
     * showRegistrationError and requestUserCredentials both report under this ItemName, so they
     * update the same step.
     */
    private static final String REGISTRATION_STEP = "REGISTRATION";
    // Indexed by TelephonyManager.NETWORK_TYPE_* values.
    private static final String[] NETWORK_TYPE_NAMES = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0",
            "EVDO_A", "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "eHRPD", "HSPA+", "GSM",
            "TD_SCDMA", "IWLAN", "LTE_CA", "NR"};
    /**
     * isJailBroken looks for a file named su in each of these directories, and a match in any one
     * of them is enough.
     */
    private static final String[] SU_DIRECTORIES = {"/system/bin", "/system/xbin", "/system/sbin", "/sbin",
            "/vendor/bin", "/su/bin", "/data/local", "/data/local/bin", "/data/local/xbin"};

    private final Context context;
    /**
     * Starts false and is set only by applyApplications, after the list is stored; nothing in this
     * class resets it.
     */
    public boolean applicationsProcessed = false;

    public DeviceManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // ---- Enrollment flow ----

    public void setAndroidWorkEnabled(Boolean enabled) {
        PolicyRegistry.settings.AndroidWorkEnabled.setValue(enabled);
    }

    /**
     * Reports one install step to the install screen: display text, whether it succeeded, the
     * step's name and an error text (a non-empty error shows the error panel with Retry).
     */
    public void updateStatus(String display, boolean ok, String itemName, String detail) {
        // LocalBroadcastManager delivers only to receivers registered with it in this process, and
        // the extras carry the four arguments under fixed keys.
        Intent intent = new Intent(ACTION_INSTALL_PROGRESS);
        intent.putExtra("ItemDisplay", display);
        intent.putExtra("ItemState", ok);
        intent.putExtra("ItemName", itemName);
        intent.putExtra("ItemErrorMsg", detail);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void showRegistrationError(String message) {
        // A null or empty message is replaced by a generic text, so the error text sent is never
        // empty.
        updateStatus("Registration failed", false, REGISTRATION_STEP,
                TextUtils.isEmpty(message) ? "Registration failed." : message);
    }

    /**
     * Shows the registration step as waiting for the portal credentials and asks for them over
     * the screen in front; once they are given, the install goes on.
     */
    public void requestUserCredentials() {
        // The step is reported as failed first, with instructions in the error text, so the screen
        // has a Retry path even when no dialog can be shown below.
        updateStatus("Portal credentials required", false, REGISTRATION_STEP,
                "Enter your portal user name and password, then retry.");
        // The dialog is built and shown on the main thread, whichever thread calls this method.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Activity screen = MdmApp.getCurrentActivity();
                // With no activity in front there is nothing to show the dialog over, so only the
                // failed status above remains.
                if (screen == null) {
                    return;
                }
                // The request is set on MdmApp before getCredentialDialog is called, which is
                // given only the screen.
                MdmApp.setCredentialRequest(new CredentialRequest(CredentialRequest.Type.RovaPortalCredentials, "Login Credentials"));
                Dialog dialog = MdmApp.getCredentialDialog(screen);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        // Dismissal happens whether the user saved or cancelled, so the stored
                        // portal password decides: an empty one leaves the install at the failed
                        // registration step, and a non-empty one retries it.
                        if (!TextUtils.isEmpty(PolicyRegistry.settings.RovaPortalPassword.getValue())) {
                            MdmRuntime.getInstallManager().retryInstall();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * The server no longer knows this device: forget the enrollment so the device enrolls again.
     */
    public void onInvalidDevice() {
        PolicyRegistry.logger.log(logTag, Logger.LogLevel.Warn, "Server reported an invalid device; enrolling again");
        // The initialized flag and the stored key are cleared together, so the next enrollment
        // also fetches a new key through initializeEncryptionKey.
        PolicyRegistry.settings.HasInitialized.setValue(false);
        PolicyRegistry.settings.EncryptionKey.setValue("");
    }

    /**
     * The key exchange: asks the server for this (registered) device's key and stores it, with the
     * copy the locked-boot poller reads.
     */
    public void initializeEncryptionKey() {
        // Any failure, whether network or parsing, is logged and swallowed; the stored key then
        // keeps its previous value.
        try {
            GetEncryptionKey response = RovaWebServiceCalls.getEncryptionKey(
                    new RovaClientController(PolicyRegistry.settings.RovaPortalServerList.getValue()));
            // A null response or an empty key leaves both the stored key and the locked-boot copy
            // unchanged.
            if (response != null && !TextUtils.isEmpty(response.EncryptionKey)) {
                PolicyRegistry.settings.EncryptionKey.setValue(response.EncryptionKey);
                // This runs after the new key is written to settings, so the locked-boot copy is
                // made from the new value.
                LockedBootService.savePasswordToken(context);
            }
        } catch (Exception e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Error, "initializeEncryptionKey", e);
        }
    }

    /**
     * From Android 8 a web clip reaches the home screen only through the launcher's pin request,
     * which the user confirms.
     */
    public void pinWebClip(DevicePolicyWebClip clip) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Nothing happens for a clip without a URL, for one not flagged as a shortcut, or when the
        // launcher cannot pin, and no error is reported.
        if (TextUtils.isEmpty(clip.URL) || !Boolean.TRUE.equals(clip.Shortcut) || !manager.isRequestPinShortcutSupported()) {
            return;
        }
        // The id comes from SysID, so pinning the same clip again reuses the same id; for example,
        // SysID 42 gives "webclip-42".
        ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(context, "webclip-" + clip.SysID)
                .setShortLabel(TextUtils.isEmpty(clip.Label) ? clip.URL : clip.Label)
                .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(clip.URL)));
        // The icon is a Base64 string of image bytes; without one, the shortcut is built with no
        // icon.
        if (!TextUtils.isEmpty(clip.Icon)) {
            byte[] icon = Base64.decode(clip.Icon, Base64.DEFAULT);
            shortcut.setIcon(Icon.createWithBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length)));
        }
        // The null callback means this client is not told whether the user accepted the pin.
        manager.requestPinShortcut(shortcut.build(), null);
    }

    public void applyApplications(List<GroupsApplication> applications) {
        PolicyRegistry.database.setApplications(applications);
        // The flag is set after the list is stored, so a reader that sees true finds the
        // applications already in the database.
        applicationsProcessed = true;
    }

    /**
     * On a device with the vendor policy service, the stored restrictions and the app lock (kiosk)
     * of the new configuration are applied through it.
     */
    public void onConfigurationApplied() {
        // The timestamp is written before any vendor policy is applied, and Compliance's
        // PolicyEnforcementCompleted item passes once this setting is no longer "0".
        PolicyRegistry.database.setSetting(ConfigConstants.ConfigKey.SET_ConfigurationLastUpdatedMillis,
                String.valueOf(System.currentTimeMillis()), false);
        // Without a vendor policy service, only the timestamp above is recorded.
        if (PolicyRegistry.vendorPolicy != null) {
            PolicySettingsParameters parameters = new PolicySettingsParameters();
            parameters.devicePolicyRestrictions = PolicyRegistry.database.getModelStore(DevicePolicyRestrictions.class).get();
            parameters.devicePolicyAppLock = PolicyRegistry.database.getModelStore(DevicePolicyAppLock.class).get();
            PolicyRegistry.vendorPolicy.applyPolicy(parameters);
            // The kiosk identifier comes from the app lock model just read and is passed exactly
            // as stored.
            PolicyRegistry.vendorPolicy.enforceKioskPolicy(parameters.devicePolicyAppLock.Identifier);
        }
    }

    public void onCompliancePoliciesUpdated() {
        PolicyRegistry.logger.log(logTag, Logger.LogLevel.Info, "Compliance policies updated");
    }

    // ---- Device properties ----

    public String getAndroidId() {
        return android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * The IMEI (or MEID/ESN) when the device lets this app read it, otherwise the Android ID.
     */
    @SuppressWarnings("deprecation")
    public String getDeviceIdentifier() {
        // getImei is used from API 26 and getDeviceId before that. read turns a SecurityException
        // (no phone-state permission) or a null into "", and that empty value then falls back to
        // the Android ID.
        String id = read(() -> Build.VERSION.SDK_INT >= 26 ? telephony().getImei() : telephony().getDeviceId());
        if (TextUtils.isEmpty(id)) {
            id = getAndroidId();
        }
        // The Android ID can itself be null, so the result is never null.
        return id == null ? "" : id;
    }

    @SuppressWarnings("deprecation")
    public String getDeviceSerial() {
        // Build.getSerial throws without the required permission, and read then returns ""; below
        // API 26 the Build.SERIAL field is used instead.
        return read(() -> Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL);
    }

    public String getDeviceName() {
        // DEVICE_NAME exists from API 25; below that, or when no name is set, the model name is
        // used.
        String name = Build.VERSION.SDK_INT >= 25 ? android.provider.Settings.Global.getString(
                context.getContentResolver(), android.provider.Settings.Global.DEVICE_NAME) : null;
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }

    /**
     * The Google services framework ID, as hex; empty where Google services are absent.
     */
    public String getGoogleDeviceId() {
        return read(() -> {
            // try-with-resources closes the cursor. The key goes in as a selection argument, and
            // its value is read from the second column.
            try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.google.android.gsf.gservices"),
                    null, null, new String[] {"android_id"}, null)) {
                // A missing provider (null cursor), no row, fewer than two columns or a null value
                // all read as empty.
                if (c == null || !c.moveToFirst() || c.getColumnCount() < 2 || c.getString(1) == null) {
                    return "";
                }
                // The value is stored as a decimal number and is returned in hex, so "255" becomes
                // "ff". A negative number gives its 16-digit two's-complement form, and a
                // non-numeric value throws, which read turns into "".
                return Long.toHexString(Long.parseLong(c.getString(1)));
            }
        });
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getOsVersionSdk() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getClientPackageName() {
        return context.getPackageName();
    }

    public String getClientVersion() {
        // versionName can be null, and an unknown package throws NameNotFoundException; read
        // returns "" in both cases.
        return read(() -> context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
    }

    /**
     * Storage size in GB: external 0 = internal data partition, 1 = external storage;
     * available 0 = total size, 1 = free space.
     */
    public Float getStorageCapacityGb(int external, int available) {
        try {
            // Any value of external other than 1 picks the data partition, and any value of
            // available other than 1 picks the total size.
            File dir = external == 1 ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
            StatFs stat = new StatFs(dir.getPath());
            long bytes = available == 1 ? stat.getAvailableBytes() : stat.getTotalBytes();
            // Bytes are divided by 1024³, so 64424509440 bytes gives 60.0.
            return bytes / (1024f * 1024f * 1024f);
        } catch (Exception e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Error, "getStorageCapacityGb", e);
            // Any failure is logged and reported as 0 GB, which callers cannot tell apart from an
            // empty volume.
            return 0f;
        }
    }

    public int getBatteryLevel() {
        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // The property can come back negative when capacity is not available; Math.max turns that
        // into 0, and a missing service also gives 0.
        return battery == null ? 0 : Math.max(battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY), 0);
    }

    public String getCarrierNetworkHome() {
        return read(() -> telephony().getSimOperatorName());
    }

    public String getCellularTechnology() {
        return read(() -> {
            // getDataNetworkType is used from API 24 and needs phone-state permission, so a
            // SecurityException reads as "". The table has 21 names (0 to 20), so a type of 21 or
            // more, or a negative one, reads as UNKNOWN.
            int type = Build.VERSION.SDK_INT >= 24 ? telephony().getDataNetworkType() : telephony().getNetworkType();
            return type >= 0 && type < NETWORK_TYPE_NAMES.length ? NETWORK_TYPE_NAMES[type] : "UNKNOWN";
        });
    }

    public String getCurrentMcc() {
        return read(() -> {
            // The operator string is MCC followed by MNC, so the first three digits are the
            // country code; "310260" gives "310", and a null or shorter string reads as empty.
            String operator = telephony().getNetworkOperator();
            return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
        });
    }

    public Boolean isRoaming() {
        try {
            // This is not wrapped in read because it returns a Boolean; any failure is reported as
            // not roaming.
            return telephony().isNetworkRoaming();
        } catch (Exception e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public String getPhoneNumber() {
        return read(() -> telephony().getLine1Number());
    }

    public String getIccid() {
        // getSimSerialNumber throws without privileged permission on newer Android versions, and
        // read then returns "".
        return read(() -> telephony().getSimSerialNumber());
    }

    @SuppressWarnings("deprecation")
    public String getWifiMacAddress() {
        // If getConnectionInfo returns null, the chained call throws a NullPointerException, which
        // read also turns into "".
        return read(() -> ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress());
    }

    /**
     * True when an su binary is present in one of the usual places.
     */
    public Boolean isJailBroken() {
        // Only the existence of a file named su is checked, and the first match returns true.
        for (String dir : SU_DIRECTORIES) {
            if (new File(dir, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    // Activated only by the platform's Knox licence-status broadcast.
    public Boolean isKnoxActivated() {
        return LicenseHelper.isActivated();
    }

    public float getSamsungKnoxSdkVersion() {
        // This always returns 0 here, so any check that needs a version above 0 finds none.
        return 0f;
    }

    public String getSamsungEnterpriseSdkVersion() {
        return "";
    }

    /**
     * The newest last-known fix of any enabled provider; null when there is none or no permission.
     */
    public LocationFix getLastLocation() {
        try {
            // Without location permission, getLastKnownLocation throws a SecurityException, which
            // the catch below reports as null.
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists only enabled providers, and the fix with the latest time
            // wins, so a network fix at 10:05 beats a GPS fix at 10:00.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best == null) {
                return null;
            }
            // The fix time is written in GMT with milliseconds and a numeric offset, so the offset
            // is always +0000.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            LocationFix fix = new LocationFix();
            fix.latitude = best.getLatitude();
            fix.longitude = best.getLongitude();
            fix.accuracyMeters = best.getAccuracy();
            fix.date = format.format(new Date(best.getTime()));
            return fix;
        } catch (Exception e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Warn, "getLastLocation: " + e.getMessage());
            return null;
        }
    }

    // ---- Applications and data usage ----

    /**
     * Every installed package; system packages only when includeSystemApps is set.
     */
    @SuppressWarnings("deprecation")
    public List<InstalledApplication> getInstalledApplications(boolean includeSystemApps) {
        PackageManager pm = context.getPackageManager();
        // Packages of running processes are collected first so that each app can be marked Running
        // by a set lookup. On newer Android versions getRunningAppProcesses reports only this
        // app's own processes.
        Set<String> running = new HashSet<>();
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pkgList != null) {
                    running.addAll(java.util.Arrays.asList(process.pkgList));
                }
            }
        }
        List<InstalledApplication> apps = new ArrayList<>();
        // Flags 0 loads no extra package details.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo ai = info.applicationInfo;
            boolean system = ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            // Packages without ApplicationInfo are always skipped, and system packages are skipped
            // unless includeSystemApps is set.
            if (ai == null || (system && !includeSystemApps)) {
                continue;
            }
            InstalledApplication app = new InstalledApplication();
            app.Identifier = info.packageName;
            app.DisplayName = String.valueOf(ai.loadLabel(pm));
            app.Version = info.versionName;
            app.VersionNumber = info.versionCode;
            app.Enabled = ai.enabled;
            app.SystemApp = system;
            app.Running = running.contains(info.packageName);
            // This counts only the file at sourceDir (the base APK), not data or split APKs, and
            // is null when there is no path.
            app.PackageSizeBytes = ai.sourceDir == null ? null : new File(ai.sourceDir).length();
            // StorageStatsManager exists from API 26 and needs usage access for other packages;
            // any failure leaves DynamicSizeBytes unset.
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    StorageStatsManager storage = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
                    app.DynamicSizeBytes = storage.queryStatsForPackage(ai.storageUuid, info.packageName,
                            Process.myUserHandle()).getDataBytes();
                } catch (Exception e) {
                    // usage access not granted or package gone: size stays unknown
                }
            }
            apps.add(app);
        }
        return apps;
    }

    /**
     * Packages that have a launcher entry: the apps a user can see and open.
     */
    public List<String> getApplicationIdentifiers() {
        List<String> ids = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // queryIntentActivities returns one entry per launcher activity.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Without this check, a package with two launcher icons would appear twice; the list
            // keeps the order in which packages are first seen.
            if (!ids.contains(info.activityInfo.packageName)) {
                ids.add(info.activityInfo.packageName);
            }
        }
        return ids;
    }

    /**
     * Bytes since boot; Wi-Fi is everything that did not go over mobile.
     */
    public NetworkUsage getDeviceNetworkUsage() {
        NetworkUsage usage = new NetworkUsage();
        // TrafficStats returns UNSUPPORTED (-1) where counters are unavailable, and Math.max turns
        // that into 0.
        usage.MobileDataReceived = Math.max(TrafficStats.getMobileRxBytes(), 0L);
        usage.MobileDataSent = Math.max(TrafficStats.getMobileTxBytes(), 0L);
        // Wi-Fi is derived as total minus mobile, so 500 MB total and 120 MB mobile received gives
        // 380 MB. Any other non-mobile interface counts here too, and a negative difference is
        // clamped to 0.
        usage.WifiDataReceived = Math.max(TrafficStats.getTotalRxBytes() - usage.MobileDataReceived, 0L);
        usage.WifiDataSent = Math.max(TrafficStats.getTotalTxBytes() - usage.MobileDataSent, 0L);
        return usage;
    }

    /**
     * The app's recorded mobile and Wi-Fi traffic; null when the system does not let this client
     * read it (usage access) or the package is unknown.
     */
    public NetworkUsage getApplicationNetworkUsage(String packageName) {
        // NetworkStatsManager exists from API 23, so earlier versions report nothing.
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        try {
            // An uninstalled package throws NameNotFoundException and, like missing usage access,
            // ends in the catch with null.
            int uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
            long[] mobile = uidBytes(ConnectivityManager.TYPE_MOBILE, uid);
            long[] wifi = uidBytes(ConnectivityManager.TYPE_WIFI, uid);
            NetworkUsage usage = new NetworkUsage();
            usage.ApplicationPackageName = packageName;
            usage.MobileDataReceived = mobile[0];
            usage.MobileDataSent = mobile[1];
            usage.WifiDataReceived = wifi[0];
            usage.WifiDataSent = wifi[1];
            return usage;
        } catch (Exception e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Debug, "getApplicationNetworkUsage " + packageName + ": " + e);
            return null;
        }
    }

    /**
     * Both network types are queried with a null subscriber id, over the time from epoch start to
     * now, so the sums cover whatever history the system keeps for the uid.
     */
    private long[] uidBytes(int networkType, int uid) throws Exception {
        NetworkStatsManager manager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        // Index 0 holds received bytes and index 1 holds sent bytes.
        long[] bytes = new long[2];
        try (NetworkStats stats = manager.queryDetailsForUid(networkType, null, 0, System.currentTimeMillis(), uid)) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            // One Bucket object is reused for every read, and each bucket's received and sent
            // bytes are added to the totals.
            while (stats.hasNextBucket() && stats.getNextBucket(bucket)) {
                bytes[0] += bucket.getRxBytes();
                bytes[1] += bucket.getTxBytes();
            }
        }
        return bytes;
    }

    // ---- Helpers ----

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * A supplier that may throw lets read wrap calls that raise checked exceptions, such as
     * getPackageInfo's NameNotFoundException.
     */
    private interface Reading {
        String get() throws Exception;
    }

    /**
     * Values the device may withhold (no permission, no SIM, no Google services) read as "".
     */
    private String read(Reading reading) {
        // Every exception, including unchecked ones such as SecurityException or
        // NullPointerException, becomes "", so a caller cannot tell a withheld value from an empty
        // one.
        try {
            String value = reading.get();
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
