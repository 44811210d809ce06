/*
 * Reply to the app install and remove request. It holds install results keyed by SysID with an
 * InstallState, and remove results keyed by Identifier with a success flag.
 */
package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.pelvatix.common.JSONWebServices.Enums.InstallState;

import java.util.List;

public class AFWAppManageResponse extends BaseResponse
{
	public List<InstallResult> ListInstallResults;
	public List<RemoveResult> ListRemoveResults;

	//region Child Classes
	public class InstallResult
	{
		public int SysID;
		public InstallState State;
	}

	public class RemoveResult
	{
		public String Identifier;
		public boolean Successful;
	}
	//endregion Child Classes


}
