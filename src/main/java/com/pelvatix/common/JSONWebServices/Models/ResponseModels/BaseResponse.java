/*
 * Every response model here extends this class, so each carries a ClientResultCode and a result
 * message alongside its own fields.
 */
package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.ClientResultCode;

public abstract class BaseResponse
{
	//region Members
	@SerializedName("ResultCode") public ClientResultCode ResultCode;
	@SerializedName("ResultMessage") public String ResultMessage;
	//endregion Members
}
