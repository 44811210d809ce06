package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/** Values Sent From Remote Operations When Installing An Application */
public enum InstallState implements IEnum {
	/**
	 * Enum value 0: Install Not Set
	 */
	@SerializedName("0")
	NotSet(0),

	/**
	 * Enum value 1: Install Pending
	 */
	@SerializedName("1")
	InstallPending(1),

	/**
	 * Enum value 2: Installed
	 */
	@SerializedName("2")
	Installed(2),

	/**
	 * Enum value 3: Error
	 */
	@SerializedName("3")
	Error(3);

	/**
	 * NotSet (0) is different from a missing value. An enum field absent from the JSON stays null
	 * rather than becoming NotSet.
	 */
	private int _value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value
	 */
	InstallState(int value) {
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
