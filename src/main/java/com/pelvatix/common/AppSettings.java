package com.pelvatix.common;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.pelvatix.mdm.DeviceAdminReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The per-app settings an Android for Work owner applies (permission states and managed
 * configurations), the device's package lists the app policy works on, and the status the
 * Google Play steps report.
 */
public class AppSettings {
    private static final String logTag = "AppSettings";
    private static final Gson gson = new Gson();

    private final Context context;

    public AppSettings(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The app's permission policy, e.g. {"android.permission.CAMERA": 1}: permission name to a
     * PolicyRegistry.PermissionState ordinal. JSON that does not parse gives an empty map.
     */
    public Map<String, Double> getPermissions(String json, String packageName) {
        Map<String, Double> permissions = null;
        try {
            permissions = gson.fromJson(json, new TypeToken<Map<String, Double>>() {
            }.getType());
        } catch (JsonParseException e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Error, "Permissions of " + packageName, e);
        }
        return permissions != null ? permissions : new HashMap<String, Double>();
    }

    /**
     * Sets the app's managed configuration (its application restrictions) from a JSON object:
     * booleans, whole numbers and strings become the same bundle values, other numbers strings,
     * objects bundles, arrays of objects bundle arrays and other arrays string arrays.
     */
    public void applyConfiguration(String json, String packageName) {
        try {
            Bundle restrictions = toBundle(JsonParser.parseString(json).getAsJsonObject());
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            devicePolicyManager.setApplicationRestrictions(DeviceAdminReceiver.getComponentName(context), packageName, restrictions);
        } catch (JsonParseException | IllegalStateException e) {
            PolicyRegistry.logger.log(logTag, Logger.LogLevel.Error, "Configuration of " + packageName, e);
        }
    }

    private static Bundle toBundle(JsonObject object) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                bundle.putBundle(key, toBundle(value.getAsJsonObject()));
            } else if (value.isJsonArray()) {
                JsonArray array = value.getAsJsonArray();
                if (array.size() > 0 && array.get(0).isJsonObject()) {
                    Bundle[] bundles = new Bundle[array.size()];
                    for (int i = 0; i < bundles.length; i++)
                        bundles[i] = toBundle(array.get(i).getAsJsonObject());
                    bundle.putParcelableArray(key, bundles);
                } else {
                    String[] strings = new String[array.size()];
                    for (int i = 0; i < strings.length; i++)
                        strings[i] = array.get(i).getAsString();
                    bundle.putStringArray(key, strings);
                }
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive primitive = value.getAsJsonPrimitive();
                if (primitive.isBoolean())
                    bundle.putBoolean(key, primitive.getAsBoolean());
                else if (primitive.isNumber() && primitive.getAsDouble() == primitive.getAsInt())
                    bundle.putInt(key, primitive.getAsInt());
                else
                    bundle.putString(key, primitive.getAsString());
            }
        }
        return bundle;
    }

    /**
     * Every package installed for this user, hidden ones included: the packages the app policy
     * may enable.
     */
    public List<String> getAllowedPackages() {
        return getPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
    }

    /**
     * The packages installed and not hidden: the packages the app policy may hide.
     */
    public List<String> getBlockedPackages() {
        return getPackages(0);
    }

    private List<String> getPackages(int flags) {
        List<String> packages = new ArrayList<String>();
        for (ApplicationInfo applicationInfo : context.getPackageManager().getInstalledApplications(flags))
            packages.add(applicationInfo.packageName);
        return packages;
    }

    /**
     * Clears the Play Store's application restrictions (its allowed_accounts), so no account filter
     * from policy stands in the way while Google Play is brought up to date; setPolicySettings
     * writes them again from policy.
     */
    public void reset() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        devicePolicyManager.setApplicationRestrictions(DeviceAdminReceiver.getComponentName(context), "com.android.vending", new Bundle());
    }

    /**
     * Reports a step to the install screen, the same event as DeviceManager.updateStatus.
     */
    public void setStatus(String display, boolean ok, String itemName, String detail) {
        PolicyRegistry.deviceManager.updateStatus(display, ok, itemName, detail);
    }
}
