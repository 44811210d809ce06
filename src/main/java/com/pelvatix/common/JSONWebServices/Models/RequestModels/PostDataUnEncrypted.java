/*
 * Sends the same four upload lists as PostData, but as plain JSON. The public PostDataRequest
 * field is serialized directly under that name, next to the DeviceUUID and ClientType inherited
 * from the base. The key is transient, so it never appears in the JSON and is only handed back
 * through GetEncryptionKey.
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

public class PostDataUnEncrypted extends UnencryptedRequest
{
	//region Members
	@SerializedName("PostDataRequest") public PostDataRequest postDataRequest;
	protected transient String _encryptionKey;
	//endregion Members

	//region Constructor
	public PostDataUnEncrypted(String encryptionKey)
	{
		// The outer object is typed PostEncryptedDataBase, while the nested payload's own
		// constructor types it PostData. Both types are transient and stay out of the JSON.
		super(RequestType.PostEncryptedDataBase);
		postDataRequest = new PostDataRequest();
		// Unlike the encrypted classes, this constructor makes no check, so a null or empty key is
		// stored as given.
		_encryptionKey = encryptionKey;
	}
	//endregion Constructor

	//region Accessors
	public String GetEncryptionKey()
	{
		return _encryptionKey;
	}
	//endregion Accessors

	//region Public Methods
	public PostDataRequest GetRequestData()
	{
		return postDataRequest;
	}

	//endregion Public Methods

	//region Child Classes
	//	------------------------------------------------------------------------------------------------------------------------
	//	REQUEST DATA
	//	------------------------------------------------------------------------------------------------------------------------
	public class PostDataRequest extends Request
	{
		//region Members
		@SerializedName("InstalledApplications")
		private List<InstalledApplication> _installedApplications = new LinkedList<>();
		/**
		 * Like the others, these lists start empty and are returned directly for callers to fill.
		 */
		@SerializedName("IssuedCommands")
		private List<IssuedCommand> _issuedCommands = new LinkedList<>();
		@SerializedName("Logs")
		private List<Log> _logs = new LinkedList<>();
		@SerializedName("DeviceDataUsages")
		private List<DeviceDataUsage> _deviceDataUsage = new LinkedList<>();
		//endregion Members

		//region Constructor
		public PostDataRequest()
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
