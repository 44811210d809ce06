package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Roaming Network Settings
 */
public enum RoamingSetting implements IEnum {
	/** Enum Value 0: Indicates to disable Roaming network access */
	@SerializedName("0")
	Disable(0),
	
	/** Enum Value 1: Indicates to enable Roaming network access */
	@SerializedName("1")
	Enable(1),
	
	/** Enum Value 2: Indicates to not change Roaming network access */
	@SerializedName("2")
	DoNotChange(2);

	/**
	 * DoNotChange (2) means leave the current state. It must not be folded into Disable or Enable
	 * when the setting is mapped to a boolean.
	 */
	private int _value;

	/**
	 * Ctor for Roaming settings
	 * @param value - Int value of the Enum.
	 */
	RoamingSetting(int value) {
		_value = value;
	}

	/**
	 * @return The int value of the enum
	 */
	@Override
	public int getValue() {
		return _value;
	}
}
