package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;

/**
 * The DevicePolicyWebContentsBookmark class to export to the Device
 */
class DevicePolicyWebContentsBookmark extends ConfigConstants.BaseModel {
	/** Path of the bookmark */
	@SerializedName("Path")
	public String Path;

	/** Title of the bookmark */
	@SerializedName("Title")
	public String Title;

	/** URL of the bookmark */
	@SerializedName("URL")
	public String URL;
}
