package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.pelvatix.common.JSONWebServices.Enums.RequestType;

public class GetAFWUser extends EncryptedRequest
{
	//region Constructor

	public GetAFWUser(String encryptionKey)
	{
		super(RequestType.GetAFWUser);

		// This check runs after super because Java requires the super call first. An empty key
		// would make EncryptedRequestItem return an empty string.
		if ((encryptionKey == null) || (encryptionKey.equals("")))
			throw new IllegalArgumentException("EncryptionKey cannot be null or empty");

		_encryptionKey = encryptionKey;

		// RequestData is an inner class, so it is created here with this instance as its enclosing
		// object.
		_requestData = new RequestData();

	}

	//endregion Constructor

	//region Public Methods

	public RequestData GetRequestData()
	{
		return (RequestData) _requestData;
	}

	//endregion Public Methods

	//region Child Classes
	//	------------------------------------------------------------------------------------------------------------------------
	//	REQUEST DATA
	//	------------------------------------------------------------------------------------------------------------------------
	public class RequestData extends Request
	{
		//region Constructor
		public RequestData()
		{
			super(RequestType.GetAFWUser);
		}

		//endregion Constructor

	}
	//endregion Child Classes
}
