/*
 * Check-in reply with a list of issued device commands, a configuration version key, a base server
 * URL and an enrollment policy result. Each field is matched by its own name.
 */
package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.pelvatix.common.JSONWebServices.Models.DeviceCommandIssued;
import com.pelvatix.common.JSONWebServices.Models.EnrollmentPolicyResult;

import java.util.List;

public class CheckIn extends BaseResponse
{
	//region Members
	public List<DeviceCommandIssued> IssuedDeviceCommands;
	public String ConfigurationVersionKey;
	public String BaseServerUrl;
	public EnrollmentPolicyResult EnrollmentPolicyResult;
	//endregion Members
}
