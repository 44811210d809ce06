/*
 * Gson-mapped ISP entry carrying identifiers, a name, credentials, a RAS profile and a hotspot
 * directory path. It has no behaviour of its own.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class GroupsISP
{

    /**
     * SysID and MaxSequenceID are primitive ints, unlike the Integer IDs in sibling models, so an
     * absent key gives 0, not null.
     */
    @SerializedName("SysID")
    public int SysID;

    /**
     * Gson's built-in UUID adapter parses this from its string form.
     */
    @SerializedName("ISPID")
    public UUID ISPID;

    @SerializedName("Name")
    public String Name;

    @SerializedName("ISPUserID")
    public String ISPUserID;

    @SerializedName("ISPPassword")
    public String ISPPassword;

    @SerializedName("RASProfile")
    public String RASProfile;

    @SerializedName("MaxSequenceID")
    public  int MaxSequenceID;

    @SerializedName("CredentialSet")
    public String CredentialSet;

    @SerializedName("DistinctHotspotDirectoryPath")
    public  String DistinctHotspotDirectoryPath;
}
