/*
 * Gson binds these fields by SerializedName, parsing CommandGUID from a UUID string and
 * DeviceCommandsID through its enum handling of RemoteCommand.CommandType.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.RemoteCommand;

import java.util.UUID;

public class DeviceCommandIssued {
	@SerializedName("CommandGUID")
	public UUID CommandGUID;
	@SerializedName("CommandParameter")
	public String CommandParameter;
	@SerializedName("DeviceCommandsID")
	public RemoteCommand.CommandType DeviceCommandsID;
}
