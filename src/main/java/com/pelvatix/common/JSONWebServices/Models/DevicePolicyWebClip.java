package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;

/**
 * Web Clip Policy Model
 */
public class DevicePolicyWebClip extends ConfigConstants.BaseModel {
	/** Optional indicator to allow a web clip to be set as a tile for the home
	 * page */
	@SerializedName("HomeScreenBackground")
	public Boolean HomeScreenBackground;
	/** Icon of the web clip */
	@SerializedName("Icon")
	public String Icon;
	/** Optional label for a web clip */
	@SerializedName("Label")
	public String Label;
	/** Indicator to set the web clip as lock screen background */
	@SerializedName("LockScreenBackground")
	public Boolean LockScreenBackground;
	/** Indicator to create a shortcut for the web clip */
	@SerializedName("Shortcut")
	public Boolean Shortcut;
	/** System Identifier */
	@SerializedName("SysID")
	public Integer SysID;
	/** URL of the web clip */
	@SerializedName("URL")
	public String URL;
	/** Version */
	@SerializedName("Version")
	public Integer Version;
}
