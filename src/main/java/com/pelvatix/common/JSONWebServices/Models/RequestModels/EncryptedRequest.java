/*
 * Base for requests whose payload travels encrypted. A subclass stores a key and a Request
 * payload, and EncryptedRequestItem serializes that payload with Gson and passes the JSON and key
 * to Encryption.encodeRequest. Only DeviceUUID is serialized from this object itself.
 */
package com.pelvatix.common.JSONWebServices.Models.RequestModels;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.RequestType;
import com.pelvatix.common.JSONWebServices.Utilities.Encryption;
import com.pelvatix.common.JSONWebServices.Utilities.IEncryptedRequestItem;

public abstract class EncryptedRequest extends BaseRequest implements IEncryptedRequestItem
{
	//region Members
	@SerializedName("DeviceUUID") public String DeviceUUID;

	protected transient String _encryptionKey;
	/**
	 * Passing the payload's runtime class to Gson makes the subclass's own fields part of the
	 * JSON.
	 */
	protected transient Request _requestData;
	//endregion Members

	//region Constructor
	public EncryptedRequest(RequestType requestType)
	{
		super(requestType);
	}
	//endregion Constructor

	//region Public Methods
	@Override
	public String EncryptedRequestItem()
	{
		// A null or empty key yields an empty string instead of calling the encoder.
		if(_encryptionKey == null || _encryptionKey.equals(""))
			return "";
		else
			return Encryption.encodeRequest(new Gson().toJson(_requestData, _requestData.getClass()), _encryptionKey);
	}

	public String GetEncryptionKey()
	{
		return _encryptionKey;
	}
	//endregion Public Methods
}
