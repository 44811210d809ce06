/*
 * Gson fills these String fields from the JSON keys named by each SerializedName; a key missing
 * from the JSON leaves its field null.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

/**
 * Application Restriction.
 */
public class AppRestriction {
	@SerializedName("DefaultValue")
	public String DefaultValue;
	@SerializedName("Description")
	public String Description;
	@SerializedName("Key")
	public String Key;
	@SerializedName("RestrictionType")
	public String RestrictionType;
	@SerializedName("Title")
	public String Title;
	@SerializedName("Value")
	public String Value;
}
