/*
 * Gson-mapped snapshot of one device's hardware, OS, storage, network, location and management
 * state, where each public field is read from or written to the JSON key named in its annotation.
 * It extends ConfigConstants.BaseModel and has no methods of its own, so every value is set and
 * read directly by callers. Nearly all fields use wrapper types, so a key missing from incoming
 * JSON leaves the field null rather than false or zero. Gson by default also leaves null fields
 * out when writing, so unset values are not sent at all.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.DevicePlatformID;
import com.pelvatix.common.ConfigConstants;

public class DeviceProperties extends ConfigConstants.BaseModel
{
    /**
     * Each flag in this class is a Boolean, not a boolean, so callers must check for null before
     * unboxing; an absent key would throw a NullPointerException on auto-unboxing.
     */
    @SerializedName("AFWEnabled")
    public Boolean AFWEnabled;

    @SerializedName("AccountIdentifier")
    public String AccountIdentifier;

    @SerializedName("AccuracyMeters")
    public String AccuracyMeters;

    @SerializedName("AndroidBuildNumber")
    public String AndroidBuildNumber;

    @SerializedName("AndroidID")
    public String AndroidID;

    @SerializedName("AndroidKernel")
    public String AndroidKernel;

    /**
     * Capacity and battery values are Float, so they can carry fractions, such as 12.5 GB free.
     */
    @SerializedName("AvailableDeviceCapacityGB")
    public Float AvailableDeviceCapacityGB;

    @SerializedName("AvailableDeviceCapacityExternalGB")
    public Float AvailableDeviceCapacityExternalGB;

    @SerializedName("BatteryLevelPercent")
    public Float BatteryLevelPercent;

    @SerializedName("DeviceCapacityExternalGB")
    public Float DeviceCapacityExternalGB;

    @SerializedName("CarrierNetworkHome")
    public String CarrierNetworkHome;

    @SerializedName("CellularTechnology")
    public String CellularTechnology;

    @SerializedName("ClientVersion")
    public String ClientVersion;

    @SerializedName("CurrentMCC")
    public String CurrentMCC;

    @SerializedName("DeviceCapacityGB")
    public Float DeviceCapacityGB;

    @SerializedName("DeviceName")
    public String DeviceName;

    @SerializedName("DeviceOwnerEnabled")
    public Boolean DeviceOwnerEnabled;

    /**
     * The field has the same name as its enum type. Inside this class, a bare DevicePlatformID in
     * an expression resolves to the field, so enum constants need the fully qualified name here.
     */
    @SerializedName("DevicePlatformID")
    public DevicePlatformID DevicePlatformID;

    /**
     * The wire key is "SerialNumber", not the field name. Renaming the Java field is harmless, but
     * changing the annotation changes the JSON contract.
     */
    @SerializedName("SerialNumber")
    public String DeviceSerial;

    @SerializedName("DeviceUUID")
    public String DeviceUUID;

    @SerializedName("ESN")
    public String ESN;

    @SerializedName("ExternalStorageEncrypted")
    public Boolean ExternalStorageEncrypted;

    @SerializedName("GoogleClientRegistrationID")
    public String GoogleClientRegistrationID;

    @SerializedName("GoogleDeviceID")
    public String GoogleDeviceID;

    @SerializedName("ICCID")
    public String ICCID;

    @SerializedName("IMEI")
    public String IMEI;

    @SerializedName("InternalStorageEncrypted")
    public Boolean InternalStorageEncrypted;

    @SerializedName("IsKNOXActivationPending")
    public Boolean IsKnoxActivationPending;

    @SerializedName("IsRegisteredForMDM")
    public Boolean IsRegisteredForMDM;

    @SerializedName("IsRoaming")
    public Boolean IsRoaming;

    @SerializedName("JailBroken")
    public Boolean JailBroken;

    @SerializedName("KnoxActivated")
    public Boolean IsKNOXActivated;

    @SerializedName("IsSafeActivated")
    public Boolean IsSafeActivated;

    /**
     * Latitude, Longitude and LocationDate travel as plain strings, and nothing here parses or
     * range-checks them.
     */
    @SerializedName("Latitude")
    public String Latitude;

    @SerializedName("Longitude")
    public String Longitude;

    @SerializedName("LocationDate")
    public String LocationDate;

    @SerializedName("Manufacturer")
    public String Manufacturer;

    @SerializedName("ModelName")
    public String ModelName;

    @SerializedName("OSVersion")
    public String OSVersion;

    @SerializedName("OSVersionSDK")
    public String OSVersionSDK;

    @SerializedName("PasscodeCompliant")
    public Boolean PasscodeCompliant;

    @SerializedName("PasscodePresent")
    public Boolean PasscodePresent;

    @SerializedName("PhoneNumber")
    public String PhoneNumber;

    @SerializedName("ProfileOwnerEnabled")
    public Boolean ProfileOwnerEnabled;

    @SerializedName("SamsungEnterpriseSdkVersion")
    public String SamsungEnterpriseSdkVersion;

    @SerializedName("SamsungKnoxSdkVersion")
    public Float SamsungKnoxSdkVersion;

    /**
     * This is a String, not a Boolean, so whatever text the JSON holds is passed through
     * unchanged.
     */
    @SerializedName("UseFirebaseCloudMessaging")
    public String UseFirebaseCloudMessaging;

    @SerializedName("WiFiClientAppInstallGuid")
    public String WiFiClientAppInstallGuid;

    @SerializedName("WiFiMACAddress")
    public String WiFiMACAddress;
}
