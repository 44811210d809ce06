package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Device Client Type Enumeration
 */
public enum ClientType implements IEnum {
	/**
	 * Enum value 0: Unknown ClientType.
	 */
	@SerializedName("0")
	Unknown(0),

	/**
	 * Enum value 1: Indicates the GCM device client.
	 */
	@SerializedName("1")
	Device(1),

	/**
	 * Enum value 2: Indicates the DivideContainer container client.
	 */
	@SerializedName("2")
	DivideContainer(2),

	/**
	 * Enum value 3: Indicates the RovaContainer container client.
	 */
	@SerializedName("3")
	RovaContainer(3),

	/**
	 * Enum value 4: Indicates the TruHub app container device client.
	 */
	@SerializedName("4")
	TruHubAppContainers(4),

	/**
	 * Enum value 5: Indicates the WiFi device client.
	 */
	@SerializedName("5")
	WiFiClient(5),

	/**
	 * Enum value 6: Indicates the Rova device client.
	 */
	@SerializedName("6")
	RovaClient(6);

	/**
	 * Unknown (0) is an ordinary constant that Gson produces only when "0" is received. A code
	 * missing from this list yields null, not Unknown, so callers must check for both.
	 */
	private int _value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value
	 */
	ClientType(int value) {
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
