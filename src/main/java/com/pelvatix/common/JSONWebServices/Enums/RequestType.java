package com.pelvatix.common.JSONWebServices.Enums;

/**
 * RequestType
 */
public enum RequestType implements IEnum {
	/** General client registration Call */
	Register(1),
	/** Gets the Google Cloud Messaging project id for use with GCM. */
	GetGcmProjectID(2),
	/** Gets the encryption key. */
	GetEncryptionKey(3),
	/** Posts client data. */
	PostData(4),
	/** Client requires a checkin */
	CheckIn(5),
	/** Gets client configuration. */
	GetConfiguration(6),
	/** Gets Enrollment information for client. */
	Verify(7),
	/** Issues a remote command to the client device. */
	IssueDeviceCommand(8),
	/** Operation to upload a log package that was requested by a remote operation. */
	RequestLogFiles(9),
	/** Gets an AfwUser for the current client. */
	GetAFWUser(10),
	/** Performs the update on the apps provisioned over AFW when needed */
	UpdateAFWApplications(11),
	/** Posts encrypted client data. */
	PostEncryptedDataBase(12);
	
	private int _value;

	/**
	 * Constructor
	 * @param value Int value of the enum.
	 */
	RequestType(int value) {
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
