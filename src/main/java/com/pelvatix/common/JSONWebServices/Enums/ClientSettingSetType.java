package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Client Software Setting Set Types
 */
public enum ClientSettingSetType implements IEnum {
	/**
	 * Enum value 3: Mobile Client Container - The push settings will only affect the MobileClientContainer.
	 */
	@SerializedName("3")
	MobileClientContainer(3),
	
	/**
	 * Enum value 4: Samsung Knox - The push settings will be for Samsung Knox
	 * devices.
	 */
	@SerializedName("4")
	SamsungKnox(4),

	/**
	 * Enum value 6: TruHub Container - The push settings will be for the TruHub containers.
	 */
	@SerializedName("6")
	TruHubContainer(6),

	/**
	 * Enum value 7: Android For Work - Only used from the server->Device.
	 */
	@SerializedName("7")
	AndroidForWork(7),
	
	/** Enum value 8: Profile Owner Passcode */
	@SerializedName("8")
	ProfileOwnerPasscode(8);

	private int _value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value
	 */
	ClientSettingSetType(int value) {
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
