package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.google.gson.annotations.SerializedName;

/**
 * The server's key for this device's encrypted requests.
 */
public class GetEncryptionKey extends BaseResponse
{
	@SerializedName("EncryptionKey") public String EncryptionKey;
}
