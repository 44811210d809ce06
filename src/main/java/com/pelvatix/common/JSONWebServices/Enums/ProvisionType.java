package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/**
 * Provisioning request type
 */
public enum ProvisionType implements IEnum {
	/**
	 * Enum value 0: Directory Provisioning Setting
	 */
	@SerializedName("0")
	Directories(0),

	/**
	 * Enum value 1: Exchange Server Provisioning Setting
	 */
	@SerializedName("1")
	ExchangeServers(1),

	/**
	 * Enum value 2: SmartConnect Profile Provisioning
	 */
	@SerializedName("2")
	SmartConnectProfile(2),

	/**
	 * Enum value 3: Software Setting Set Provisioning
	 */
	@SerializedName("3")
	ClientSettingSets(3),

	/**
	 * Enum value 5: Device Profile Provisioning
	 */
	@SerializedName("5")
	DeviceProfile(5),

	/**
	 * Enum value 6: Bookmark Provisioning Setting
	 */
	@SerializedName("6")
	UrlBookmarks(6),

	/**
	 * Enum value 7: VPN Gateway Provisioning Setting
	 */
	@SerializedName("7")
	VpnGateways(7),

	/**
	 * Enum value 8: Application Provisioning Setting
	 */
	@SerializedName("8")
	Applications(8),

	/**
	 * Enum value 11: Software Management List Provisioning Setting
	 */
	@SerializedName("11")
	SoftwareManagementList(11),

	/**
	 * Enum value 31: Web Content Filter Setting
	 */
	@SerializedName("31")
	WebContentFilter(31),

	/**
	 * Enum value 32: Compliance Policy Setting
	 */
	@SerializedName("32")
	CompliancePolicies(32);

	/**
	 * Values skip 4, 9, 10 and 12 to 30, so ordinal() differs from getValue() from DeviceProfile
	 * onward. DeviceProfile has ordinal 4 but value 5. Look constants up by value, not by their
	 * index in values().
	 */
	private int _value;

	/**
	 * Constructor
	 * 
	 * @param value
	 *            - Int value
	 */
	ProvisionType(int value) {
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
