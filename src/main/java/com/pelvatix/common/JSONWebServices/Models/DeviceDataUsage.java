package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

/**
 * Data Usage
 */
public class DeviceDataUsage {
	/** End time of activity */
	@SerializedName("EndTime")
	public String EndTime;
	/** Mobile data received in bytes */
	@SerializedName("MobileDataReceivedBytes")
	public Long MobileDataReceivedBytes;
	/** Mobile data sent in bytes */
	@SerializedName("MobileDataSentBytes")
	public Long MobileDataSentBytes;
	/** Start time of activity */
	@SerializedName("StartTime")
	public String StartTime;
	/** Wifi data received in bytes */
	@SerializedName("WifiDataReceivedBytes")
	public Long WifiDataReceivedBytes;
	/** Wifi data sent in bytes */
	@SerializedName("WifiDataSentBytes")
	public Long WifiDataSentBytes;
}
