package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.google.gson.annotations.SerializedName;

/**
 * The push-messaging project id the server uses for this client.
 */
public class GetGcmProjectID extends BaseResponse
{
	@SerializedName("GcmProjectID") public String GcmProjectID;
}
