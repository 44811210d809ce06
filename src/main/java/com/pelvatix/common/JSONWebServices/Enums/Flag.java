package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/** Boolean Value Enum For Serialization */
public enum Flag {
	/**
	 * Enum value 0: False
	 */
	@SerializedName("0")
	False(false),

	/**
	 * Enum value 1: True
	 */
	@SerializedName("1")
	True(true);

	/**
	 * This enum is not an IEnum, and getValue() returns a boolean. The JSON carries the strings
	 * "0" and "1" rather than JSON booleans.
	 */
	private boolean _value;

	/**
	 * Constructor For Boolean Value
	 * 
	 * @param value
	 *            - Boolean value of the flag enum
	 */
	Flag(boolean value) {
		_value = value;
	}

	/**
	 * @return Boolean value of the enum
	 */
	public boolean getValue() {
		return _value;
	}
}
