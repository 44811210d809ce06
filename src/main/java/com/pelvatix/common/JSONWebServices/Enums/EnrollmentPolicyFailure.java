package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/** Values Sent From Remote Operations When Client Fails Enrollment Policy */
public enum EnrollmentPolicyFailure implements IEnum {
	/**
	 * Enum value 0: The number of devices in the user&#39;s device group has
	 * reached the limit specified on the Company policy settings dialog box.
	 */
	@SerializedName("0")
	UserDeviceLimitExceeded(0),

	/**
	 * Enum value 1: This platform type is not supported.
	 */
	@SerializedName("1")
	PlatformNotEnabled(1),

	/**
	 * Enum value 2: The minimum operating system version required has not been
	 * met.
	 */
	@SerializedName("2")
	MinimumOSVersionNotMet(2),

	/**
	 * Enum value 3: The device manufacturer is not allowed by company policy.
	 */
	@SerializedName("3")
	DeviceManufacturerNotAllowed(3),

	/**
	 * Enum value 4: The device model is not allowed by company policy.
	 */
	@SerializedName("4")
	DeviceModelNotAllowed(4),

	/**
	 * Enum value 5: Administrator approval is required for this device to
	 * enroll.
	 */
	@SerializedName("5")
	DeviceApprovalRequired(5),

	/**
	 * Enum value 6: The platform did not return an operating system version
	 * number.
	 */
	@SerializedName("6")
	OperatingSystemVersionNotReported(6),

	/**
	 * Enum value 7: The total number of devices across the entire company has
	 * been reached.
	 */
	@SerializedName("7")
	CompanyDeviceLimitExceeded(7);

	private int _value;

	/**
	 * Constructor For Values
	 * 
	 * @param value
	 *            - Int value
	 */
	EnrollmentPolicyFailure(int value) {
		_value = value;
	}

	/**
	 * @return Int value of the enum
	 */
	@Override
	public int getValue() {
		// Zero is a real failure here (UserDeviceLimitExceeded), so a zero result must not be read
		// as no failure.
		return _value;
	}
}
