package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/** Location Usage Settings */
public enum ReportDeviceLocationSetting {
	/**
	 * Enum value 0: Disabled - Location Tracking Disabled
	 */
	@SerializedName("0")
	Disabled(0),
	
	/**
	 * Enum value 1: Required - Location Tracking Required
	 */
	@SerializedName("1")
	Required(1),
	
	/**
	 * Enum value 2: Allowed - Location Tracking Allowed
	 */
	@SerializedName("2")
	Allowed(2);

	/**
	 * This enum does not implement IEnum. Code that takes an IEnum cannot accept it, even though
	 * getValue() has the same shape.
	 */
	private int _value;
	
	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value of the enum.
	 */
	ReportDeviceLocationSetting(int value) {
		_value = value;
	}
	
	/**
	 * @return The int value of the enum
	 */
	public int getValue() {
		return _value;
	}
}
