package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.PasswordQuality;
import com.pelvatix.common.ConfigConstants;

/**
 * Passcode Policy Model.
 */
public class DevicePolicyPasscode extends ConfigConstants.BaseModel {
	/** Number of allowed passcode attempts. */
	@SerializedName("MaxFailedAttempts")
	public Integer MaxFailedAttempts;

	/** Maximum passcode Inactivity in Minutes */
	@SerializedName("MaxInactivity")
	public Integer MaxInactivityInMinutes;

	/** Maximum age of a passcode before it expires in Days */
	@SerializedName("MaxPinAgeInDays")
	public Integer MaxPinAgeInDays;

	/** Minimum number of non-alpha/numeric characters in a passcode */
	@SerializedName("MinComplexChars")
	public Integer MinComplexChars;

	/** Minimum number of digits in a passcode */
	@SerializedName("MinDigits")
	public Integer MinDigits;

	/** Minimum length of a passcode */
	@SerializedName("MinLength")
	public Integer MinLength;

	/** Minimum number of characters in a passcode */
	@SerializedName("MinLetters")
	public Integer MinLetters;

	/** Minimum number of lower case characters in a passcode */
	@SerializedName("MinLowerCase")
	public Integer MinLowerCase;

	/** Minimum number of non-letter characters in a passcode */
	@SerializedName("MinNonLetters")
	public Integer MinNonLetters;

	/** Minimum number of upper case characters in a passcode */
	@SerializedName("MinUpperCase")
	public Integer MinUpperCase;

	/** Password Quality, required complexity level of a passcode*/
	@SerializedName("PasswordQuality")
	public PasswordQuality passwordQuality;

	/** Number of unique passcodes that must be used before repeating */
	@SerializedName("PinHistory")
	public Integer PinHistory;

	/**
	 * Sets default values on the fields of the passcode. Fields that are null,
	 * or all fields when allFields is true, get their default value; the other
	 * fields keep their current value.
	 *
	 * @param passcode
	 *            - Instance to update with default values
	 * @param allFields
	 *            - true to reset all fields to their default values
	 * @return true if the passcode was updated, false if it was null
	 */
	public static boolean SetDefaultValues(DevicePolicyPasscode passcode,
			boolean allFields) {
		// A null passcode is left alone and reported as false. Nothing is created.
		if (passcode == null) {
			return false;
		}
		// && binds tighter than ?:, so each test reads (!allFields && field != null). The (int)
		// unboxing runs only on a non-null field; dropping the null check would throw on a missing
		// value. For example, with allFields false, MinLength 6 stays 6 and a null MaxPinAgeInDays
		// becomes 0. With allFields true, both become 0.
		passcode.MaxFailedAttempts = (!allFields
				&& passcode.MaxFailedAttempts != null ? (int) passcode.MaxFailedAttempts
				: 0);
		passcode.MaxInactivityInMinutes = (!allFields
				&& passcode.MaxInactivityInMinutes != null ? (int) passcode.MaxInactivityInMinutes
				: 0);
		passcode.MaxPinAgeInDays = (!allFields
				&& passcode.MaxPinAgeInDays != null ? (int) passcode.MaxPinAgeInDays
				: 0);
		passcode.MinComplexChars = (!allFields && passcode.MinComplexChars != null ? (int) passcode.MinComplexChars
				: 0);
		passcode.MinDigits = (!allFields
				&& passcode.MinDigits != null ? (int) passcode.MinDigits : 0);
		passcode.MinLength = (!allFields
				&& passcode.MinLength != null ? (int) passcode.MinLength
				: 0);
		passcode.MinLetters = (!allFields
				&& passcode.MinLetters != null ? (int) passcode.MinLetters : 0);
		passcode.MinLowerCase = (!allFields
				&& passcode.MinLowerCase != null ? (int) passcode.MinLowerCase
				: 0);
		passcode.MinNonLetters = (!allFields
				&& passcode.MinNonLetters != null ? (int) passcode.MinNonLetters
				: 0);
		passcode.MinUpperCase = (!allFields
				&& passcode.MinUpperCase != null ? (int) passcode.MinUpperCase
				: 0);
		// Unspecified matches the numeric defaults: its getValue() is 0 and it serializes as "0".
		passcode.passwordQuality = (!allFields
				&& passcode.passwordQuality != null ? passcode.passwordQuality
				: PasswordQuality.Unspecified);
		passcode.PinHistory = (!allFields
				&& passcode.PinHistory != null ? (int) passcode.PinHistory : 0);

		// On this path, no field declared in this class is null any more. Inherited BaseModel
		// fields are not touched.
		return true;
	}
}
