package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Values that may be sent for the Password Quality setting in Android
 */
public enum PasswordQuality implements IEnum {
	/** Enum Value 0: Password Quality - Unspecified */
	@SerializedName("0")
	Unspecified(0),
	/** Enum Value 0x10000: Password Quality - Something */
	@SerializedName("1")
	Something(0x10000),
	/** Enum Value 0x20000: Password Quality - Numeric */
	@SerializedName("2")
	Numeric(0x20000),
	/** Enum Value 0x40000: Password Quality - Alphabetic */
	@SerializedName("3")
	Alphabetic(0x40000),
	/** Enum Value 0x50000: Password Quality - Alphanumeric */
	@SerializedName("4")
	Alphanumeric(0x50000),
	/** Enum Value 0x60000: Password Quality - Complex */
	@SerializedName("5")
	Complex(0x60000);

	/**
	 * The JSON string and the value differ. Something is sent as "1", but getValue() returns
	 * 0x10000 (65536). Only Unspecified is 0 in both. Compare getValue() results, never the
	 * serialized digits.
	 */
	private int _value;

	/**
	 * Constructor
	 * 
	 * @param value - Int value of the enum
	 */
	PasswordQuality(int value) {
		_value = value;
	}

	/**
	 * @return Int value of the Enum
	 */
	@Override
	public int getValue() {
		return _value;
	}
}
