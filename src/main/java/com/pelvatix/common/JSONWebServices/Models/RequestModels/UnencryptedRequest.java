/*
 * Base for requests sent without encryption. Its JSON holds only DeviceUUID and ClientType, plus
 * whatever fields a subclass adds. Both fields are public and stay null until the caller sets
 * them.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.ClientType;
import com.pelvatix.common.JSONWebServices.Enums.RequestType;

public abstract class UnencryptedRequest extends BaseRequest
{
	//region Members
	@SerializedName("DeviceUUID") public String DeviceUUID;
	@SerializedName("ClientType") public ClientType ClientType;

	//endregion Members

	//region Constructor
	public UnencryptedRequest(RequestType requestType)
	{
		super(requestType);
	}
	//endregion Constructor
}
