package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/** Available Platform Types */
public enum DevicePlatformID implements IEnum {
	/**
	 * Enum value 1: Android Type Device
	 */
	@SerializedName("1")
	Android(1);

	/**
	 * Android (1) is the only platform. Any other platform code read from JSON deserializes to
	 * null.
	 */
	private int _value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value
	 */
	DevicePlatformID(int value) {
		_value = value;
	}

	/**
	 * @return Int value of the enum
	 */
	@Override
	public int getValue() {
		return _value;
	}
}
