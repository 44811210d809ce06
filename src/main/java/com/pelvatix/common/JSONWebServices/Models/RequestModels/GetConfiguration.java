/*
 * Builds the encrypted configuration request. The constructor requires a non-empty key and creates
 * the inner RequestData payload. Callers reach that payload through GetRequestData, set
 * AcceptDirectoryDeltas and fill the requested provision list, and the base class then serializes
 * and encrypts it.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.ProvisionType;
import com.pelvatix.common.JSONWebServices.Enums.RequestType;

import java.util.LinkedList;
import java.util.List;

public class GetConfiguration extends EncryptedRequest
{
	//region Constructor

	public GetConfiguration(String encryptionKey)
	{
		super(RequestType.GetConfiguration);

		// Rejects a null or empty key up front; otherwise EncryptedRequestItem would quietly
		// return an empty string.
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
		@SerializedName("AcceptDirectoryDeltas") public Boolean AcceptDirectoryDeltas;
		/**
		 * Starts empty rather than null, so callers can add provisions through the accessor. An
		 * untouched list serializes as an empty array.
		 */
		@SerializedName("RequestedProvisions") private List<ProvisionType> _requestedProvisions = new LinkedList<>();
		//endregion Members

		//region Constructor
		public RequestData()
		{
			super(RequestType.GetConfiguration);
		}

		//endregion Constructor

		//region Accessors
		public List<ProvisionType> GetRequestedProvisions()
		{
			// Returns the live list, so changes made by the caller are what gets sent.
			return _requestedProvisions;
		}
		//endregion Accessors

	}
	//endregion Child Classes
}
