package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.pelvatix.common.JSONWebServices.Enums.RequestType;

import java.util.LinkedList;
import java.util.List;

/**
 * Encrypted request that lists applications to install and remove. The lists live in RequestData,
 * which is the part that gets encrypted, not this object.
 */
public class AFWAppManageRequest extends EncryptedRequest
{
	//region Constructor


	public AFWAppManageRequest(String encryptionKey)
	{
		super(RequestType.UpdateAFWApplications);

		// This check runs after super because Java requires the super call first. Throwing here
		// means no instance ever exists without a key.
		if ((encryptionKey == null) || (encryptionKey.equals("")))
			throw new IllegalArgumentException("EncryptionKey cannot be null or empty");

		_encryptionKey = encryptionKey;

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
		//region Members
		public List<Integer> ListInstall = new LinkedList<>();
		public List<String> ListRemove = new LinkedList<>();
		//endregion Members

		//region Constructor
		public RequestData()
		{
			super(RequestType.UpdateAFWApplications);
		}

		//endregion Constructor

	}
	//endregion Child Classes
}
