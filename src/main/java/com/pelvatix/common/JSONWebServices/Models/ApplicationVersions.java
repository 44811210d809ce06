package com.pelvatix.common.JSONWebServices.Models;

/**
 * Application Versions
 */
public class ApplicationVersions {
	/** Parent Application's SysID */
	public Long ApplicationsSysID;
	/** System Identifier */
	public Long SysID;
	/** The release track number */
	public Integer Track;
	/** Version Number of this app version. Lower values will mean older apps, higher values more recent. */
	public Long VersionCode;
	/** String form of the version */
	public String VersionString;
}
