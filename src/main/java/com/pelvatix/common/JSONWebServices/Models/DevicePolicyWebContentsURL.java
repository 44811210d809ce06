package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;

/**
 * The DevicePolicyWebContentsURL class to export to the Device
 */
class DevicePolicyWebContentsURL extends ConfigConstants.BaseModel {
	/** Whether the URL is permitted */
	@SerializedName("IsPermitted")
	public Boolean IsPermitted;

	/** The URL to either permit or block */
	@SerializedName("URL")
	public String URL;
}
