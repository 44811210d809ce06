/*
 * Common payload base. Every request body serializes ClientType plus UserProperties and
 * DeviceProperties objects. The request type inherited from BaseRequest stays out of the JSON
 * because it is transient.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.ClientType;
import com.pelvatix.common.JSONWebServices.Enums.RequestType;
import com.pelvatix.common.JSONWebServices.Models.DeviceProperties;
import com.pelvatix.common.JSONWebServices.Models.UserProperties;

public abstract class Request extends BaseRequest
{
	//region Members
	@SerializedName("ClientType") public ClientType ClientType;
	/**
	 * Both property objects are created eagerly and returned by reference, so callers fill them in
	 * place rather than replacing them.
	 */
	@SerializedName("UserProperties") private UserProperties _userProperties = new UserProperties();
	@SerializedName("DeviceProperties") private DeviceProperties _deviceProperties = new DeviceProperties();
	//endregion Members

	//region Constructor
	public Request(RequestType requestType)
	{
		super(requestType);
	}
	//endregion Constructor

	//region Accessors
	public DeviceProperties GetDeviceProperties()
	{
		return _deviceProperties;
	}

	public UserProperties GetUserProperties()
	{
		return _userProperties;
	}
	//endregion Accessors
}
