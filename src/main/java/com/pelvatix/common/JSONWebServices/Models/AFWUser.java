/*
 * Gson maps JSON keys to these public fields by their SerializedName; the class holds no logic.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class AFWUser {
	@SerializedName("AccountIdentifier")
	public String AccountIdentifier;
	@SerializedName("ActivationToken")
	public String ActivationToken;
	/**
	 * Primitive fields such as this stay false or 0, not null, when their key is absent.
	 */
	@SerializedName("Active")
	public boolean Active;
	@SerializedName("DevicesSysID")
	public int DevicesSysID;
	@SerializedName("ManagementType")
	public int ManagementType;
	@SerializedName("SysID")
	public int SysID;
	@SerializedName("UserID")
	public String UserID;
	@SerializedName("UsersSysID")
	public int UsersSysID;
}
