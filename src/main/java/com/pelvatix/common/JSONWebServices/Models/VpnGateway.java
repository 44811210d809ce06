/*
 * Gson-mapped VPN gateway definition: address, profile, platform, group credentials,
 * authentication options, proxy settings, location and certificate reference.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class VpnGateway
{
    @SerializedName("SysID")
    public Integer SysID;

    @SerializedName("Description")
    public String Description;

    @SerializedName("AuthenticationsOptionsSetName")
    public String AuthenticationsOptionsSetName;

    @SerializedName("AuthenticationOptions")
    public String AuthenticationOptions;

    @SerializedName("Address")
    public String Address;

    @SerializedName("Profile")
    public String Profile;

    @SerializedName("Platform")
    public String Platform;

    /**
     * The platform is carried twice, as the Platform text and as the PlatformID Integer; nothing
     * here keeps the two in step.
     */
    @SerializedName("PlatformID")
    public Integer PlatformID;

    @SerializedName("GroupID")
    public String GroupID;

    @SerializedName("GroupPass")
    public String GroupPass;

    @SerializedName("Doorbell")
    public String Doorbell;

    @SerializedName("AuthenticationType")
    public String AuthenticationType;

    @SerializedName("ProxyPassword")
    public String ProxyPassword;

    @SerializedName("ProxyUsername")
    public String ProxyUsername;

    /**
     * ProxyServerPort is an Integer, so a missing key leaves null rather than 0.
     */
    @SerializedName("ProxyServerPort")
    public Integer ProxyServerPort;

    @SerializedName("ProxyServerURL")
    public String ProxyServerURL;

    @SerializedName("Region")
    public String Region;

    @SerializedName("City")
    public String City;

    /**
     * CertificateSysId is a String, unlike the Integer SysID above.
     */
    @SerializedName("CertificateSysId")
    public String CertificateSysId;
}
