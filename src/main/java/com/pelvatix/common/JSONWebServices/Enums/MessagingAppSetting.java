package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Possible Values For Messaging App Ruleset
 */
public enum MessagingAppSetting implements IEnum {
	/**
	 * Enum value 0: Indicates that messaging app access is blocked.
	 */
	@SerializedName("0")
	Block(0),

	/**
	 * Enum value 1: Indicates that messaging app access is allowed.
	 */
	@SerializedName("1")
	Allow(1),

	/**
	 * Enum value 2: Indicates that messaging app incoming traffic is allowed.
	 */
	@SerializedName("2")
	AllowIncoming(2),

	/**
	 * Enum value 3: Indicates that messaging app outgoing traffic is allowed.
	 */
	@SerializedName("3")
	AllowOutgoing(3);

	/**
	 * A field holds one constant at a time. AllowOutgoing (3) is its own setting, not Allow (1)
	 * combined with AllowIncoming (2).
	 */
	private int _value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value of the enum
	 */
	MessagingAppSetting(int value) {
		_value = value;
	}

	/**
	 * Public accessor
	 * @return The int value of the enum
	 */
	@Override
	public int getValue() {
		return _value;
	}
}
