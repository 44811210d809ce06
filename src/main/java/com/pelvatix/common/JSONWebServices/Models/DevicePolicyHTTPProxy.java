package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;

/**
 * HTTP Web Proxy Model to export to the device.
 */
public class DevicePolicyHTTPProxy extends ConfigConstants.BaseModel {
	/** HTTP Proxy Password. */
	@SerializedName("Password")
	public String Password;
	/** HTTP Proxy Port. */
	@SerializedName("Port")
	public Integer Port;
	/** HTTP Proxy Server. */
	@SerializedName("Server")
	public String Server;
	/** System Identifier */
	@SerializedName("SysID")
	public Integer SysID;
	/** HTTP Proxy Type. */
	@SerializedName("Type")
	public Integer Type;
	/** HTTP Proxy UserName. */
	@SerializedName("UserName")
	public String UserName;
}
