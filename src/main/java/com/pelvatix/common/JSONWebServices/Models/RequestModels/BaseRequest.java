package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.pelvatix.common.JSONWebServices.Enums.RequestType;

/**
 * Holds the request type. The field is transient, so Gson never writes it to JSON.
 */
public abstract class BaseRequest
{
	//region Members
	protected final transient RequestType _requestType;
	//endregion Members

	//region Constructor
	protected BaseRequest(RequestType requestType)
	{
		_requestType = requestType;
	}
	//endregion Constructor

	//region Accessors
	public RequestType GetRequestType() { return _requestType; }
	//endregion Accessors
}
