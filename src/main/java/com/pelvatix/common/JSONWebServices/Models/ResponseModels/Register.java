/*
 * Registration reply giving a user id, the device UUID, an AndroidWorkEnabled flag and an
 * enrollment policy result. The flag is a Boolean object, so it can be null when the reply omits
 * it.
 */
package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Models.EnrollmentPolicyResult;

public class Register extends BaseResponse
{

	//region Members
	@SerializedName("UserID") public String UserID;
	@SerializedName("DeviceUUID") public String DeviceUUID;
	@SerializedName("AndroidWorkEnabled") public Boolean AndroidWorkEnabled;
	@SerializedName("EnrollmentPolicyResult") public EnrollmentPolicyResult EnrollmentPolicyResult;

	//endregion Members
}
