/*
 * Holds a device policy's restriction settings as a Gson-mapped model. Each public field is read
 * from and written to the JSON key in its @SerializedName, and for several fields that key differs
 * from the field name. Most Boolean flags start true and a few start false, while the enum,
 * numeric and string fields, AllowCellularData and enablePermissionPolicyAutoGrant start null.
 * SetDefaultValues takes an instance, or creates one when given null, and fills null fields with
 * fixed defaults. When bSetAll is true it also overwrites most of the fields it handles with those
 * defaults, then returns the same object.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;
import com.pelvatix.common.JSONWebServices.Enums.MessagingAppSetting;
import com.pelvatix.common.JSONWebServices.Enums.RoamingSetting;
import com.pelvatix.common.JSONWebServices.Enums.WiFiSetting;

/**
 * Fields are public and mutable, so callers read and write them directly, and SetDefaultValues
 * changes the instance it is handed in place.
 */
public class DevicePolicyRestrictions extends ConfigConstants.BaseModel {

	// Basic restrictions
	@SerializedName("AllowAppInstallation")
	public Boolean AllowAppInstallation = true;

	/**
	 * Travels in JSON under the key AllowiTunes. Renaming the field leaves the wire format alone,
	 * but editing the annotation string changes which key is read and written.
	 */
	@SerializedName("AllowiTunes")
	public Boolean AllowAppStore = true;

	@SerializedName("AllowBluetooth")
	public Boolean AllowBluetooth = true;

	/**
	 * Mapped to the JSON key AllowSafari. The Browser* fields below use Safari-prefixed keys in
	 * the same way.
	 */
	@SerializedName("AllowSafari")
	public Boolean AllowBrowser = true;

	@SerializedName("AllowCamera")
	public Boolean AllowCamera = true;

	/**
	 * Has no initializer, so a fresh instance holds null here. SetDefaultValues turns that null
	 * into true, so a new object passed through it ends up with true.
	 */
	@SerializedName("AllowCellularData")
	public Boolean AllowCellularData;

	@SerializedName("AllowCopyPaste")
	public Boolean AllowCopyPaste = true;

	@SerializedName("AllowFactoryReset")
	public Boolean AllowFactoryReset = true;

	@SerializedName("AllowGlobalBackgroundFetchWhenRoaming")
	public Boolean AllowGlobalBackgroundFetchWhenRoaming = true;

	@SerializedName("AllowNonMarketApps")
	public Boolean AllowNonMarketApps = true;

	@SerializedName("AllowNonVerifiedApps")
	public Boolean AllowNonVerifiedApps = true;

	@SerializedName("AllowScreenShot")
	public Boolean AllowScreenShot = true;

	@SerializedName("AllowSDCard")
	public Boolean AllowSDCard = true;

	@SerializedName("AllowSettingChanges")
	public Boolean AllowSettingChanges = true;

	@SerializedName("AllowStatusBarExpansion")
	public Boolean AllowStatusBarExpansion = true;

	@SerializedName("AllowTethering")
	public Boolean AllowTethering = true;

	@SerializedName("AllowUSB")
	public Boolean AllowUSB = true;

	@SerializedName("AllowVoiceDialing")
	public Boolean AllowVoiceDialing = true;

	@SerializedName("AllowVoiceCalls")
	public Boolean AllowVoiceCalls = true;

	@SerializedName("AllowYouTube")
	public Boolean AllowYouTube = true;

	/**
	 * Nullable and never assigned by SetDefaultValues, so it stays null unless JSON or a caller
	 * sets it.
	 */
	@SerializedName("AutonomousSingleAppModePermittedAppIDs")
	public String AutonomousSingleAppModePermittedAppIDs;

	/**
	 * An Integer with no default that SetDefaultValues leaves alone, so null survives
	 * normalisation.
	 */
	@SerializedName("PersonalHotspot")
	public Integer PersonalHotspot;

	// Browser settings
	@SerializedName("SafariAllowAutoFill")
	public Boolean BrowserAllowAutoFill = true;

	@SerializedName("SafariAllowJavaScript")
	public Boolean BrowserAllowJavaScript = true;

	/**
	 * Starts true, but SetDefaultValues maps both null and bSetAll to false. A fresh instance
	 * therefore reads true before normalisation and false after it only when bSetAll is true.
	 */
	@SerializedName("SafariAllowPopups")
	public Boolean BrowserAllowPopups = true;

	@SerializedName("SafariForceFraudWarning")
	public Boolean BrowserForceFraudWarning = true;

	/**
	 * Null until set. SetDefaultValues replaces null, or any value when bSetAll is true, with
	 * RoamingSetting.Disable; MMSRoaming and VoiceRoaming follow the same rule.
	 */
	@SerializedName("DataRoaming")
	public RoamingSetting DataRoaming;

	/**
	 * SetDefaultValues resets this to false on null or bSetAll, matching its initializer;
	 * EncryptInternalStorage behaves the same way.
	 */
	@SerializedName("EncryptExternalStorage")
	public Boolean EncryptExternalStorage = false;

	@SerializedName("EncryptInternalStorage")
	public Boolean EncryptInternalStorage = false;

	/**
	 * The three MaxDataLimit fields are nullable Longs that SetDefaultValues never touches, so no
	 * limit value is filled in.
	 */
	@SerializedName("MaxDataLimitByDayBytes")
	public Long MaxDataLimitByDayBytes;

	@SerializedName("MaxDataLimitByMonthBytes")
	public Long MaxDataLimitByMonthBytes;

	@SerializedName("MaxDataLimitByWeekBytes")
	public Long MaxDataLimitByWeekBytes;

	/**
	 * MMS and SMS are enum fields left untouched by SetDefaultValues, so they stay null unless
	 * supplied.
	 */
	@SerializedName("MMS")
	public MessagingAppSetting MMS;

	@SerializedName("MMSRoaming")
	public RoamingSetting MMSRoaming;

	@SerializedName("SMS")
	public MessagingAppSetting SMS;

	/**
	 * The inbound and outbound blacklist strings have no default and are never normalised.
	 */
	@SerializedName("VoiceCallsBlacklistInbound")
	public String VoiceCallsBlacklistInbound;

	@SerializedName("VoiceCallsBlacklistOutbound")
	public String VoiceCallsBlacklistOutbound;

	@SerializedName("VoiceRoaming")
	public RoamingSetting VoiceRoaming;

	/**
	 * Not assigned by SetDefaultValues, so it may be null after normalisation.
	 */
	@SerializedName("WiFi")
	public WiFiSetting WiFi;

	@SerializedName("AllowVoiceCallsIncoming")
	public Boolean AllowVoiceCallsIncoming = true;

	/**
	 * Defaults to false. SetDefaultValues only fills a null here and ignores bSetAll, so a true
	 * value survives even a full reset.
	 */
	@SerializedName("AllowBluetoothAudioOnly")
	public Boolean AllowBluetoothAudioOnly = false;

	/**
	 * JSON key AllowAccountModification maps onto field allowAccountModify. The key, not the field
	 * name, must match the payload.
	 */
	@SerializedName("AllowAccountModification")
	public Boolean allowAccountModify = true;

	@SerializedName("AllowAddUser")
	public Boolean allowAddUser = true;

	@SerializedName("AllowAdjustVolume")
	public Boolean allowAdjustVolume = true;

	/**
	 * JSON key AllowAppRemoval maps onto field allowAppUninstall.
	 */
	@SerializedName("AllowAppRemoval")
	public Boolean allowAppUninstall = true;

	@SerializedName("AllowAppsControl")
	public Boolean allowAppsControl = true;

	@SerializedName("AllowBluetoothConfiguration")
	public Boolean allowConfigBluetooth = true;

	@SerializedName("AllowCellularBroadcastsConfiguration")
	public Boolean allowConfigCellBroadcasts = true;

	@SerializedName("AllowCredentialsConfiguration")
	public Boolean allowConfigCredentials = true;

	@SerializedName("AllowMobileNetworksConfiguration")
	public Boolean allowConfigMobileNetworks = true;

	@SerializedName("AllowVPNConfiguration")
	public Boolean allowConfigVPN = true;

	@SerializedName("AllowWiFiConfiguration")
	public Boolean allowConfigWIFI = true;

	@SerializedName("AllowCreateWindows")
	public Boolean allowCreateWindows = true;

	@SerializedName("AllowCrossProfileCallerID")
	public Boolean allowCrossProfileCallerId = true;

	@SerializedName("AllowCrossProfileCopyPaste")
	public Boolean allowCrossProfileCopyPaste = true;

	@SerializedName("AllowDebugging")
	public Boolean allowDebugging = true;

	@SerializedName("AllowNetworkReset")
	public Boolean allowNetworkReset = true;

	@SerializedName("AllowOutgoingBeam")
	public Boolean allowOutgoingBeam = true;

	/**
	 * JSON key AllowVoiceCallsOutgoing maps onto field allowOutgoingCalls.
	 */
	@SerializedName("AllowVoiceCallsOutgoing")
	public Boolean allowOutgoingCalls = true;

	@SerializedName("AllowParentProfileAppLinking")
	public Boolean allowParentProfileAppLinking = true;

	@SerializedName("AllowRemoveUser")
	public Boolean allowRemoveUser = true;

	@SerializedName("AllowSafeBoot")
	public Boolean allowSafeBoot = true;

	@SerializedName("AllowSetUserIcon")
	public Boolean allowSetUserIcon = true;

	@SerializedName("AllowWallpaperModification")
	public Boolean allowSetWallpaper = true;

	@SerializedName("AllowShareLocation")
	public Boolean allowShareLocation = true;

	@SerializedName("AllowUnmuteMicrophone")
	public Boolean allowUnmuteMicrophone = true;

	@SerializedName("EnableAutoTimeRequired")
	public Boolean enableAutoTimeRequired = true;

	@SerializedName("EnableBluetoothContactSharing")
	public Boolean enableBluetoothContactSharing = true;

	@SerializedName("EnableKeyguard")
	public Boolean enableKeyguard = true;

	@SerializedName("EnableManagedProfileNotifications")
	public Boolean enableMangedProfileNotifications = true;

	/**
	 * Starts false. SetDefaultValues returns it to false on null or bSetAll, unlike the
	 * neighbouring flags, which go to true.
	 */
	@SerializedName("EnableMuteMasterVolume")
	public Boolean enableMuteMasterVolume = false;

	/**
	 * Starts null and is not handled by SetDefaultValues, so callers must allow for null here.
	 */
	@SerializedName("EnablePermissionPolicyAutoGrant")
	public Boolean enablePermissionPolicyAutoGrant;

	/**
	 * This and the two Permitted* fields are Booleans that SetDefaultValues does not normalise.
	 */
	@SerializedName("CertificateInstallerPackage")
	public Boolean setCertInstallerPackage = true;

	@SerializedName("PermittedAccessibilityServices")
	public Boolean setPermittedAccessiblityServices = true;

	@SerializedName("PermittedInputMethods")
	public Boolean setPermittedInputMethods = true;

	/**
	 * The JSON key starts with a lowercase letter. Gson matches keys by exact case, so a payload
	 * spelling it ForceDelayedSoftwareUpdates would not populate this field.
	 */
	@SerializedName("forceDelayedSoftwareUpdates")
	public Boolean delaySystemUpdate = false;

	@SerializedName("EnableProfileOwner")
	public Boolean EnableProfileOwner = true;

	/**
	 * The key uses the lowercase spelling allowRecentKey. SetDefaultValues sets it to true on null
	 * or bSetAll.
	 */
	@SerializedName("allowRecentKey")
	public Boolean allowRecentKey = true;
	/**
	 * SetDefaultValues fills only a null here, with true, whatever bSetAll says.
	 */
	@SerializedName("RequireApplicationAssignment")
	public Boolean requireApplicationAssignment = true;
	/**
	 * Like requireApplicationAssignment, a null becomes true and an explicit false survives
	 * bSetAll.
	 */
	@SerializedName("AllowLockScreenIcons")
	public Boolean allowLockScreenIcons = true;

	/**
	 * Starts false. SetDefaultValues forces it to false when bSetAll is true or the value is null,
	 * and otherwise keeps it.
	 */
	@SerializedName("AllowAppStoreCorporateOnly")
	public Boolean AllowAppStoreCorporateOnly = false;

	/**
	 * Gson uses a no-argument constructor when one exists, so the field initializers above apply
	 * and a key missing from the JSON keeps its default rather than becoming null.
	 */
	public DevicePolicyRestrictions() {

	}

	/**
	 * Normalises a restrictions object and returns it. With bSetAll false, only null fields among
	 * those it assigns receive defaults and explicit values are kept. With bSetAll true, most
	 * assigned fields are forced to their defaults, except the four near the end that look only at
	 * null. Fields the method never assigns keep their current values, including null.
	 */
	public static DevicePolicyRestrictions SetDefaultValues(DevicePolicyRestrictions devPolRestrictions, boolean bSetAll) {
		// A null argument yields a fresh instance, so the method never returns null. Otherwise the
		// caller's object is changed in place.
		if (devPolRestrictions == null) devPolRestrictions = new DevicePolicyRestrictions();

		// The pattern evaluates left to right and short-circuits, so the Boolean is unboxed only
		// when it is non-null. Example: false with bSetAll false gives false, false with bSetAll
		// true gives true, and null gives true either way.
		devPolRestrictions.AllowVoiceCallsIncoming = bSetAll || devPolRestrictions.AllowVoiceCallsIncoming == null || devPolRestrictions.AllowVoiceCallsIncoming;
		devPolRestrictions.AllowAppInstallation = bSetAll || devPolRestrictions.AllowAppInstallation == null || devPolRestrictions.AllowAppInstallation;
		devPolRestrictions.AllowAppStore = bSetAll || devPolRestrictions.AllowAppStore == null || devPolRestrictions.AllowAppStore;
		devPolRestrictions.AllowBluetooth = bSetAll || devPolRestrictions.AllowBluetooth == null || devPolRestrictions.AllowBluetooth;
		devPolRestrictions.AllowBrowser = bSetAll || devPolRestrictions.AllowBrowser == null || devPolRestrictions.AllowBrowser;
		devPolRestrictions.AllowCamera = bSetAll || devPolRestrictions.AllowCamera == null || devPolRestrictions.AllowCamera;
		devPolRestrictions.AllowCellularData = bSetAll || devPolRestrictions.AllowCellularData == null || devPolRestrictions.AllowCellularData;
		devPolRestrictions.AllowCopyPaste = bSetAll || devPolRestrictions.AllowCopyPaste == null || devPolRestrictions.AllowCopyPaste;
		devPolRestrictions.AllowFactoryReset = bSetAll || devPolRestrictions.AllowFactoryReset == null || devPolRestrictions.AllowFactoryReset;
		devPolRestrictions.AllowGlobalBackgroundFetchWhenRoaming = bSetAll || devPolRestrictions.AllowGlobalBackgroundFetchWhenRoaming == null || devPolRestrictions.AllowGlobalBackgroundFetchWhenRoaming;
		devPolRestrictions.AllowNonMarketApps = bSetAll || devPolRestrictions.AllowNonMarketApps == null || devPolRestrictions.AllowNonMarketApps;
		devPolRestrictions.AllowNonVerifiedApps = bSetAll || devPolRestrictions.AllowNonVerifiedApps == null || devPolRestrictions.AllowNonVerifiedApps;
		devPolRestrictions.AllowScreenShot = bSetAll || devPolRestrictions.AllowScreenShot == null || devPolRestrictions.AllowScreenShot;
		devPolRestrictions.AllowSDCard = bSetAll || devPolRestrictions.AllowSDCard == null || devPolRestrictions.AllowSDCard;
		devPolRestrictions.AllowSettingChanges = bSetAll || devPolRestrictions.AllowSettingChanges == null || devPolRestrictions.AllowSettingChanges;
		devPolRestrictions.AllowTethering = bSetAll || devPolRestrictions.AllowTethering == null || devPolRestrictions.AllowTethering;
		devPolRestrictions.AllowVoiceDialing = bSetAll || devPolRestrictions.AllowVoiceDialing == null || devPolRestrictions.AllowVoiceDialing;
		devPolRestrictions.AllowYouTube = bSetAll || devPolRestrictions.AllowYouTube == null || devPolRestrictions.AllowYouTube;
		devPolRestrictions.BrowserAllowAutoFill = bSetAll || devPolRestrictions.BrowserAllowAutoFill == null || devPolRestrictions.BrowserAllowAutoFill;
		devPolRestrictions.BrowserAllowJavaScript = bSetAll || devPolRestrictions.BrowserAllowJavaScript == null || devPolRestrictions.BrowserAllowJavaScript;
		// The ternary binds looser than ||, so this reads as (bSetAll || value == null) ? false :
		// value. Both a full reset and a null give false, and an explicit true survives only when
		// bSetAll is false.
		devPolRestrictions.BrowserAllowPopups = bSetAll || devPolRestrictions.BrowserAllowPopups == null ? false : devPolRestrictions.BrowserAllowPopups;
		devPolRestrictions.BrowserForceFraudWarning = bSetAll || devPolRestrictions.BrowserForceFraudWarning == null || devPolRestrictions.BrowserForceFraudWarning;
		// Uses the same grouping as the popups line: bSetAll or a null value selects
		// RoamingSetting.Disable, and otherwise the current enum is kept.
		devPolRestrictions.DataRoaming = bSetAll || devPolRestrictions.DataRoaming == null ? RoamingSetting.Disable : devPolRestrictions.DataRoaming;
		// Either bSetAll or a null value resets the flag to false, and otherwise the value is
		// unboxed and kept; the next line does the same for internal storage.
		devPolRestrictions.EncryptExternalStorage = bSetAll || devPolRestrictions.EncryptExternalStorage == null ? false : devPolRestrictions.EncryptExternalStorage;
		devPolRestrictions.EncryptInternalStorage = bSetAll || devPolRestrictions.EncryptInternalStorage == null ? false : devPolRestrictions.EncryptInternalStorage;
		// The MMS and voice roaming settings fall back to RoamingSetting.Disable under the same
		// condition as DataRoaming.
		devPolRestrictions.MMSRoaming = bSetAll || devPolRestrictions.MMSRoaming == null ? RoamingSetting.Disable: devPolRestrictions.MMSRoaming;
		devPolRestrictions.VoiceRoaming = bSetAll || devPolRestrictions.VoiceRoaming == null ? RoamingSetting.Disable: devPolRestrictions.VoiceRoaming;

		// The lowercase fields from here down to allowRecentKey use the true-by-default pattern.
		// bSetAll or null gives true, and otherwise the stored value is kept.
		devPolRestrictions.allowAccountModify = bSetAll || devPolRestrictions.allowAccountModify == null || devPolRestrictions.allowAccountModify;
		devPolRestrictions.allowAddUser = bSetAll || devPolRestrictions.allowAddUser == null || devPolRestrictions.allowAddUser;
		devPolRestrictions.allowAdjustVolume = bSetAll || devPolRestrictions.allowAdjustVolume == null || devPolRestrictions.allowAdjustVolume;
		devPolRestrictions.allowAppUninstall = bSetAll || devPolRestrictions.allowAppUninstall == null || devPolRestrictions.allowAppUninstall;
		devPolRestrictions.allowAppsControl = bSetAll || devPolRestrictions.allowAppsControl == null || devPolRestrictions.allowAppsControl;
		devPolRestrictions.allowConfigBluetooth = bSetAll || devPolRestrictions.allowConfigBluetooth == null || devPolRestrictions.allowConfigBluetooth;
		devPolRestrictions.allowConfigCellBroadcasts = bSetAll || devPolRestrictions.allowConfigCellBroadcasts == null || devPolRestrictions.allowConfigCellBroadcasts;
		devPolRestrictions.allowConfigCredentials = bSetAll || devPolRestrictions.allowConfigCredentials == null || devPolRestrictions.allowConfigCredentials;
		devPolRestrictions.allowConfigMobileNetworks = bSetAll || devPolRestrictions.allowConfigMobileNetworks == null || devPolRestrictions.allowConfigMobileNetworks;
		devPolRestrictions.allowConfigVPN = bSetAll || devPolRestrictions.allowConfigVPN == null || devPolRestrictions.allowConfigVPN;
		devPolRestrictions.allowConfigWIFI = bSetAll || devPolRestrictions.allowConfigWIFI == null || devPolRestrictions.allowConfigWIFI;
		devPolRestrictions.allowCreateWindows = bSetAll || devPolRestrictions.allowCreateWindows == null || devPolRestrictions.allowCreateWindows;
		devPolRestrictions.allowCrossProfileCallerId = bSetAll || devPolRestrictions.allowCrossProfileCallerId == null || devPolRestrictions.allowCrossProfileCallerId;
		devPolRestrictions.allowCrossProfileCopyPaste = bSetAll || devPolRestrictions.allowCrossProfileCopyPaste == null || devPolRestrictions.allowCrossProfileCopyPaste;
		devPolRestrictions.allowDebugging = bSetAll || devPolRestrictions.allowDebugging == null || devPolRestrictions.allowDebugging;
		devPolRestrictions.allowNetworkReset = bSetAll || devPolRestrictions.allowNetworkReset == null || devPolRestrictions.allowNetworkReset;
		devPolRestrictions.allowOutgoingBeam = bSetAll || devPolRestrictions.allowOutgoingBeam == null || devPolRestrictions.allowOutgoingBeam;
		devPolRestrictions.allowOutgoingCalls = bSetAll || devPolRestrictions.allowOutgoingCalls == null || devPolRestrictions.allowOutgoingCalls;
		devPolRestrictions.allowParentProfileAppLinking = bSetAll || devPolRestrictions.allowParentProfileAppLinking == null || devPolRestrictions.allowParentProfileAppLinking;
		devPolRestrictions.allowRemoveUser = bSetAll || devPolRestrictions.allowRemoveUser == null || devPolRestrictions.allowRemoveUser;
		devPolRestrictions.allowSafeBoot = bSetAll || devPolRestrictions.allowSafeBoot == null || devPolRestrictions.allowSafeBoot;
		devPolRestrictions.allowSetUserIcon = bSetAll || devPolRestrictions.allowSetUserIcon == null || devPolRestrictions.allowSetUserIcon;
		devPolRestrictions.allowSetWallpaper = bSetAll || devPolRestrictions.allowSetWallpaper == null || devPolRestrictions.allowSetWallpaper;
		devPolRestrictions.allowShareLocation = bSetAll || devPolRestrictions.allowShareLocation == null || devPolRestrictions.allowShareLocation;
		devPolRestrictions.allowUnmuteMicrophone = bSetAll || devPolRestrictions.allowUnmuteMicrophone == null || devPolRestrictions.allowUnmuteMicrophone;
		devPolRestrictions.enableAutoTimeRequired = bSetAll || devPolRestrictions.enableAutoTimeRequired == null || devPolRestrictions.enableAutoTimeRequired;
		devPolRestrictions.enableBluetoothContactSharing = bSetAll || devPolRestrictions.enableBluetoothContactSharing == null || devPolRestrictions.enableBluetoothContactSharing;
		devPolRestrictions.enableKeyguard = bSetAll || devPolRestrictions.enableKeyguard == null || devPolRestrictions.enableKeyguard;
		devPolRestrictions.enableMangedProfileNotifications = bSetAll || devPolRestrictions.enableMangedProfileNotifications == null || devPolRestrictions.enableMangedProfileNotifications;
		// The only flag in this block that defaults to false. bSetAll or null yields false, so a
		// full reset turns master-volume muting off.
		devPolRestrictions.enableMuteMasterVolume = bSetAll || devPolRestrictions.enableMuteMasterVolume == null ? false : devPolRestrictions.enableMuteMasterVolume;
		devPolRestrictions.EnableProfileOwner = bSetAll || devPolRestrictions.EnableProfileOwner == null || devPolRestrictions.EnableProfileOwner;
		devPolRestrictions.allowRecentKey = bSetAll || devPolRestrictions.allowRecentKey == null || devPolRestrictions.allowRecentKey;
		// These four lines ignore bSetAll and replace only null. AllowBluetoothAudioOnly and
		// delaySystemUpdate fall back to false, while requireApplicationAssignment and
		// allowLockScreenIcons fall back to true.
		devPolRestrictions.AllowBluetoothAudioOnly = devPolRestrictions.AllowBluetoothAudioOnly == null ? false : devPolRestrictions.AllowBluetoothAudioOnly;
		devPolRestrictions.delaySystemUpdate = devPolRestrictions.delaySystemUpdate == null ? false : devPolRestrictions.delaySystemUpdate;
		devPolRestrictions.requireApplicationAssignment = devPolRestrictions.requireApplicationAssignment == null ? true : devPolRestrictions.requireApplicationAssignment;
		devPolRestrictions.allowLockScreenIcons = devPolRestrictions.allowLockScreenIcons == null ? true : devPolRestrictions.allowLockScreenIcons;
		// The nested ternary checks bSetAll first, forcing false, then maps null to false, and
		// otherwise keeps the value. Example: true with bSetAll false stays true, and with bSetAll
		// true becomes false.
		devPolRestrictions.AllowAppStoreCorporateOnly = bSetAll ? false : devPolRestrictions.AllowAppStoreCorporateOnly == null ? false : devPolRestrictions.AllowAppStoreCorporateOnly;
		// Returns the same reference that was passed in, or the newly created instance when the
		// argument was null.
		return devPolRestrictions;
	}
}
