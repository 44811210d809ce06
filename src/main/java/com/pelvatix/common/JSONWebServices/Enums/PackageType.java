package com.pelvatix.common.JSONWebServices.Enums;

/**
 * Application Package Types
 */
public enum PackageType implements IEnum {
	/** Enum Value 0: General application package type */
	General(0),
	/** Enum Value 1: Package type used for the agent */
	VerizonAgent(1),
	/** Enum Value 2: Package type used for Enterprise Connect */
	EnterpriseConnect(2),
	/** Enum Value 3: Package type used for ASEK */
	SecureContainer(3),
	/** Enum Value 4: Package type used for Android Launcher */
	AndroidLauncher(4),
	/** Enum Value 5: Package type used for Android For Work */
	AndroidForWork(5),
	/** Enum Value 6: Package type used for Apple VPP */
	AppleVPP(6);

	private int _value;

	/**
	 * Constructor
	 * @param value - Int value of the enum
	 */
	PackageType(int value) {
		_value = value;
	}

	/**
	 * Get The Int Value Of The Enum
	 * 
	 * @return Int value of the Enum
	 */
	@Override
	public int getValue() {
		return _value;
	}
}
