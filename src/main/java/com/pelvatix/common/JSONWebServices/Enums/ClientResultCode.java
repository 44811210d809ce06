package com.pelvatix.common.JSONWebServices.Enums;

import com.google.gson.annotations.SerializedName;

/** Result Codes For Device To Client Operations */
public enum ClientResultCode implements IEnum {
	/**
	 * The operation was successful.
	 */
	@SerializedName("0")
	Success(0),

	/**
	 * The operation cannot be completed due to an unhandled exception in the
	 * service. This is a general return value error.
	 */
	@SerializedName("1")
	UnspecifiedError(1),

	/**
	 * The server cannot or will not process the request due to an apparent
	 * client error.
	 */
	@SerializedName("2")
	BadRequest(2),

	/**
	 * The specified authentication/authorization failed. &nbsp;You can get a
	 * failed authentication if you try to log on and the logged on user does
	 * not have a corresponding user account in the credential&#39;s associated
	 * directory, or your intent does not have permission to perform the action
	 * you specified.
	 */
	@SerializedName("3")
	FailedAuthentication(3),

	/**
	 * Cannot enroll/activate due to an EPS failure. Policy information follows.
	 * &nbsp;Policies cannot be enforced on the device.
	 */
	@SerializedName("4")
	FailedEnrollmentPolicy(4),

	/**
	 * The MCS server is not responding. &nbsp;This can happen if the server is
	 * busy or down for maintenance. &nbsp;The operation can be retried at a
	 * later time.
	 */
	@SerializedName("5")
	ServerBusy(5),

	/**
	 * The Telecom backend (MCS) has encountered an error while processing a
	 * request.
	 */
	@SerializedName("6")
	CommunicationFailureMcs(6),

	/**
	 * The requested resource could not be found.
	 */
	@SerializedName("7")
	NotFound(7),

	/**
	 * EsmAccount Failure - No further information available.
	 */
	@SerializedName("8")
	EsmAccountFailure(8),

	/**
	 * The failure of a specific command to execute.
	 */
	@SerializedName("9")
	CommandFailure(9),

	/**
	 * API version is no longer supported
	 */
	@SerializedName("10")
	ApiVersionRetired(10),
	
	/** The request is redirected */
	@SerializedName("11")
	Redirect(11);


	private int _value;

	/**
	 * Constructor For Adding Enum Values
	 * 
	 * @param value
	 *            - Int configuration value
	 */
	ClientResultCode(int value) {
		_value = value;
	}

	/**
	 * @return Int value of the enum.
	 */
	@Override
	public int getValue() {
		// The codes run from 0 to 11 without gaps, so getValue() equals ordinal() here. Other
		// enums in this package have gaps, so do not rely on ordinal().
		return _value;
	}

}
