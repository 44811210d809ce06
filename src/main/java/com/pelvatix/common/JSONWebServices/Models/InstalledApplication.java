/*
 * Gson-mapped record of one installed app: identity, version, size, state flags, and per-network
 * traffic counters over a time window.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class InstalledApplication
{
    @SerializedName("Identifier")
    public String Identifier;

    @SerializedName("Version")
    public String Version;

    @SerializedName("DisplayName")
    public String DisplayName;

    @SerializedName("VersionNumber")
    public Integer VersionNumber;

    /**
     * Sizes and traffic counters are Long byte counts, so values above 2 GB fit without overflow.
     */
    @SerializedName("DynamicSizeBytes")
    public Long DynamicSizeBytes;

    @SerializedName("PackageSizeBytes")
    public Long PackageSizeBytes;

    @SerializedName("Enabled")
    public Boolean Enabled;

    @SerializedName("Running")
    public Boolean Running;

    @SerializedName("SystemApp")
    public Boolean SystemApp;

    @SerializedName("MobileDataReceivedBytes")
    public Long MobileDataReceivedBytes;

    @SerializedName("MobileDataSentBytes")
    public Long MobileDataSentBytes;

    @SerializedName("WifiDataReceivedBytes")
    public Long WifiDataReceivedBytes;

    @SerializedName("WifiDataSentBytes")
    public Long WifiDataSentBytes;

    /**
     * DataUsageStartTime and DataUsageEndTime are strings that bound the window the four data
     * counters cover; nothing here parses them.
     */
    @SerializedName("DataUsageStartTime")
    public String DataUsageStartTime;

    @SerializedName("DataUsageEndTime")
    public String DataUsageEndTime;
}
