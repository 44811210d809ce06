package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;

/**
 * App Lock Policy Model
 */
public class DevicePolicyAppLock extends ConfigConstants.BaseModel {
	/** Indicates the identifier of the app to lock */
	@SerializedName("Identifier")
	public String Identifier;
	/** Enables or disables system bar for a locked app */
	@SerializedName("EnableSystemBar")
	public Boolean EnableSystemBar;
	/** Enables or disables app autostart */
	@SerializedName("AutoStart")
	public Boolean AutoStart;
	/** Enables or disables clearing of all notifications */
	@SerializedName("ClearAllNotifications")
	public Boolean ClearAllNotifications;
	/** Enables or disables multi window mode */
	@SerializedName("EnableMultiWindowMode")
	public Boolean EnableMultiWindowMode;
	/** Enables or disables navigation bar */
	@SerializedName("EnableNavigationBar")
	public Boolean EnableNavigationBar;
	/** Enables or disables status bar */
	@SerializedName("EnableStatusBar")
	public Boolean EnableStatusBar;
	/** Enables or disables task manager */
	@SerializedName("EnableTaskManager")
	public Boolean EnableTaskManager;
	/** Enables or disables wiping of recent tasks */
	@SerializedName("WipeRecentTasks")
	public Boolean WipeRecentTasks;
}
