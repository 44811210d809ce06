package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Application Tracking Settings
 */
public enum ReportInstalledApplicationsSetting {
	/**
	 * Enum Value 0: Disabled - Application Tracking Disabled
	 */
	@SerializedName("0")
	Disabled(0),
	
	/**
	 * Enum Value 1: Required - Application Tracking Enabled
	 */
	@SerializedName("1")
	Required(1);
	
	/**
	 * Like ReportDeviceLocationSetting, this is not an IEnum. It has no Allowed option, so only
	 * "0" and "1" are read.
	 */
	private int _value;
	
	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value of the enum
	 */
	ReportInstalledApplicationsSetting(int value) {
		_value = value;
	}
	
	/**
	 * @return The int value of the enum
	 */
	public int getValue() {
		return _value;
	}
}
