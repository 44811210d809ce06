/*
 * Gson-mapped per-app traffic totals, split into mobile and Wi-Fi, sent and received.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class NetworkUsage
{
    @SerializedName("ApplicationPackageName")
    public String ApplicationPackageName;

    /**
     * Each counter starts at 0L, so a missing key leaves zero instead of null, and callers can add
     * to it without a null check.
     */
    @SerializedName("MobileDataReceived")
    public Long MobileDataReceived = 0L;

    @SerializedName("MobileDataSent")
    public Long MobileDataSent = 0L;

    @SerializedName("WifiDataReceived")
    public Long WifiDataReceived = 0L;

    @SerializedName("WifiDataSent")
    public Long WifiDataSent = 0L;
}
