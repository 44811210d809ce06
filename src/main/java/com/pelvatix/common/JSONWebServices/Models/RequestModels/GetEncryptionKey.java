/*
 * Parameterless request sent unencrypted, so it carries only the DeviceUUID and ClientType fields
 * of its base.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.pelvatix.common.JSONWebServices.Enums.RequestType;

public class GetEncryptionKey extends UnencryptedRequest
{
	//region Constructor

	public GetEncryptionKey()
	{
		super(RequestType.GetEncryptionKey);
	}

	//endregion Constructor
}
