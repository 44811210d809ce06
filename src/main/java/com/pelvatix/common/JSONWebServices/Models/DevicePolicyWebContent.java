package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;

import java.util.List;

/**
 * The DevicePolicyWebContent class to export to the Device
 */
public class DevicePolicyWebContent extends ConfigConstants.BaseModel {

	/** Is web content auto filtering enabled */
	@SerializedName("AutoFilterEnabled")
	public Boolean AutoFilterEnabled;

	/** List of URLs to block for web content */
	@SerializedName("BlacklistedURLs")
	List<DevicePolicyWebContentsURL> BlacklistedURLs;

	/** List for bookmarks for web content */
	@SerializedName("Bookmarks")
	List<DevicePolicyWebContentsBookmark> Bookmarks;

	/** List of URLs to allow for web content */
	@SerializedName("PermittedURLs")
	List<DevicePolicyWebContentsURL> PermittedURLs;

}
