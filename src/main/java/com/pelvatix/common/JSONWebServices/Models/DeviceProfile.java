package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.ReportDeviceLocationSetting;
import com.pelvatix.common.JSONWebServices.Enums.ReportInstalledApplicationsSetting;
import com.pelvatix.common.ConfigConstants;

/**
 * The DeviceProfileSettings class to export to the Device
 */
public class DeviceProfile extends ConfigConstants.BaseModel {
	/** Indicates whether to report the user&#39;s device&#39;s location. */
	@SerializedName("ReportDeviceLocation")
	public ReportDeviceLocationSetting ReportDeviceLocation;
	/** Indicates whether to report device usage. */
	@SerializedName("ReportDeviceUsage")
	public Boolean ReportDeviceUsage = false;
	/**
	 * Indicates whether to report the user&#39;s device&#39;s installed
	 * applications.
	 */
	@SerializedName("ReportInstalledApplications")
	public ReportInstalledApplicationsSetting ReportInstalledApplications;
	/**
	 * Specifies whether device administrator access is required
	 */
	@SerializedName("RequireDeviceAdministratorAccess")
	public Boolean RequireDeviceAdministratorAccess;
	
	/**
	 * SetDefaultValues never touches DeviceName, so it keeps whatever was received, null included.
	 */
	@SerializedName("DeviceName")
	public String DeviceName;

	/**
	 * Set Default Values
	 * 
	 * @param profile
	 *            - Reference to DeviceProfile object to update.
	 * @param allFields
	 *            - true to reset all fields to their default values, false
	 *            to only set the fields that are null
	 * @return true if the profile was updated, false if it was null
	 */
	public static boolean SetDefaultValues(DeviceProfile profile,
			boolean allFields) {
		// A null profile returns false and nothing is created.
		if (profile == null) {
			return false;
		}
		// Missing reporting settings default to Required, not Disabled, for both location and
		// installed applications.
		profile.ReportDeviceLocation = (!allFields && profile.ReportDeviceLocation != null) ? profile.ReportDeviceLocation
				: ReportDeviceLocationSetting.Required;
		profile.ReportInstalledApplications = (!allFields && profile.ReportInstalledApplications != null) ? profile.ReportInstalledApplications
				: ReportInstalledApplicationsSetting.Required;
		// The extra truth test changes nothing: a stored false yields false either way. Only a
		// stored true survives when allFields is false, and null becomes false.
		profile.RequireDeviceAdministratorAccess = (!allFields
				&& profile.RequireDeviceAdministratorAccess != null && profile.RequireDeviceAdministratorAccess) ? (boolean) profile.RequireDeviceAdministratorAccess
				: false;
		// The field starts as false, but a caller or an explicit JSON null can still set it to
		// null, so the null check is needed.
		profile.ReportDeviceUsage = (!allFields && profile.ReportDeviceUsage != null) ? (boolean) profile.ReportDeviceUsage
				: false;
		
		return true;
	}
	
}
