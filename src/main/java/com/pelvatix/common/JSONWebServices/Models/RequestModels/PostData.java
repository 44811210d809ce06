/*
 * Builds the encrypted upload request. A PostData wraps one inner RequestData whose four lists
 * hold installed applications, issued commands, logs and data usage. Callers obtain the payload
 * through GetRequestData and add items to the lists its accessors return. The base class then
 * serializes the whole payload and encrypts it with the stored key.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.RequestType;
import com.pelvatix.common.JSONWebServices.Models.DeviceDataUsage;
import com.pelvatix.common.JSONWebServices.Models.InstalledApplication;
import com.pelvatix.common.JSONWebServices.Models.IssuedCommand;
import com.pelvatix.common.JSONWebServices.Models.Log;

import java.util.LinkedList;
import java.util.List;

public class PostData extends EncryptedRequest
{
	//region Constructor

	public PostData()
	{
		// This constructor sets no key, so EncryptedRequestItem on an object built this way
		// returns an empty string rather than encrypted data.
		super(RequestType.PostData);

		_requestData = new RequestData();
	}

	public PostData(String encryptionKey)
	{
		super(RequestType.PostData);

		// Unlike the parameterless constructor, the keyed one rejects a null or empty key.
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
		@SerializedName("InstalledApplications") private List<InstalledApplication> _installedApplications = new LinkedList<>();
		/**
		 * Each list starts empty, and the accessors return the live list. The items callers add
		 * are therefore what gets serialized under the names given here.
		 */
		@SerializedName("IssuedCommands") private List<IssuedCommand> _issuedCommands = new LinkedList<>();
		@SerializedName("Logs") private List<Log> _logs = new LinkedList<>();
		@SerializedName("DeviceDataUsages") private List<DeviceDataUsage> _deviceDataUsage = new LinkedList<>();
		//endregion Members

		//region Constructor
		public RequestData()
		{
			super(RequestType.PostData);
		}

		//endregion Constructor

		//region Accessors

		public List<Log> GetApplicationLogs() { return _logs; }
		public List<DeviceDataUsage> GetDeviceDataUsage() { return _deviceDataUsage; }
		public List<InstalledApplication> GetInstalledApplications() { return _installedApplications; }
		public List<IssuedCommand> GetIssuedCommands() { return _issuedCommands; }
		//endregion Accessors

	}
	//endregion Child Classes
}
