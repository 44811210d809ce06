/*
 * Gson-mapped profile holding only a string-to-string settings map.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SmartConnectProfile
{
    @SerializedName("Settings")
    public Map<String, String> Settings;
}
