/*
 * Parameterless unencrypted request whose JSON holds just the DeviceUUID and ClientType the caller
 * sets.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.pelvatix.common.JSONWebServices.Enums.RequestType;

public class GetGcmProjectID extends UnencryptedRequest
{
	//region Constructor

	public GetGcmProjectID()
	{
		super(RequestType.GetGcmProjectID);
	}

	//endregion Constructor
}
