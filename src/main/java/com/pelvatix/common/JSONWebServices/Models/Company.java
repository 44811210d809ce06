package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

/**
 * Company
 */
public class Company {
	/**
	 * Represents the domain name portion of the user&#39;s email address for
	 * AndroidWorkEnabled.
	 */
	@SerializedName("AndroidWorkDomain")
	public String AndroidWorkDomain;
	/** Boolean to indicate if the domain is enabled for Android Work */
	@SerializedName("AndroidWorkEnabled")
	public boolean AndroidWorkEnabled;
	/** Number of hours between expected Device Checkin intervals */
	@SerializedName("DeviceCheckInIntervalHours")
	public Integer DeviceCheckInIntervalHours;
	/** The Google project id string configured in this company for GCM use. */
	@SerializedName("GoogleProjectID")
	public String GoogleProjectID;
	/** The Company long name (title). */
	@SerializedName("LongName")
	public String LongName;
	/** Samsung Knox License Key. */
	@SerializedName("SamsungKnoxLicenseKey")
	public String SamsungKnoxLicenseKey;
}
