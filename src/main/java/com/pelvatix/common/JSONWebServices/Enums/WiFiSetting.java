package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Wifi connectivity settings
 */
public enum WiFiSetting implements IEnum {
	
	/** Enum Value 0: Wifi Block */
	@SerializedName("0")
	Block(0),
	
	/** Enum Value 1: Wifi Allow */
	@SerializedName("1")
	Allow(1),
	
	/** Enum Value 2: Wifi restriction set to require */
	@SerializedName("2")
	Required(2);

	/**
	 * This setting has three states, not two. A check for Allow is false for Required (2), so
	 * handle both explicitly.
	 */
	private int _value;

	/** 
	 * Ctor for Wifi settings
	 * @param value - Int value of the Enum.
	 */
	WiFiSetting(int value) {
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
