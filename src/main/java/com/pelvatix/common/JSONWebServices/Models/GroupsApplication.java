package com.pelvatix.common.JSONWebServices.Models;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class GroupsApplication
{
    @SerializedName("SysID")
    public Integer SysID;

    @SerializedName("Identifier")
    public String Identifier;

    @SerializedName("Version")
    public String Version;

    @SerializedName("PackageTypeIdentifier")
    public Integer PackageTypeIdentifier;

    @SerializedName("Mandatory")
    public Boolean Mandatory;

    @SerializedName("FilePath")
    public String FilePath;

    @SerializedName("DownloadBeforeTime")
    public Integer DownloadBeforeTime;

    @SerializedName("DownloadAfterTime")
    public Integer DownloadAfterTime;

    @SerializedName("InstallAfterDate")
    public String InstallAfterDate;

    @SerializedName("ForceAppLock")
    public Boolean ForceAppLock;

    @SerializedName("InstallOrderRank")
    public Integer InstallOrderRank;

    @SerializedName("IconFilePath")
    public String IconFilePath;

    @SerializedName("AppName")
    public String AppName;

    @SerializedName("Description")
    public String Description;

    @SerializedName("IsInstalled")
    public Boolean IsInstalled;

    @SerializedName("UseDeviceTimeForInstall")
    public Boolean UseDeviceTimeForInstall;

    @SerializedName("PermissionJSON")
    public String PermissionJSON;

    @SerializedName("ConfigurationJSON")
    public String ConfigurationJSON;

    @SerializedName("ListApplicationVersions")
    public List<ApplicationVersions> ListApplicationVersions;

    /**
     * Returns a file name for a download. If Identifier or Version is missing, it returns a fresh
     * random UUID, so repeated calls give different names. Otherwise it returns the last segment
     * of FilePath, e.g. "files/app.apk" gives "app.apk".
     */
    public String getTempLocalFilename()
    {
        if(this.Identifier == null || this.Version == null)
            return UUID.randomUUID().toString();

        // The segment is decoded after parsing, so an encoded reserved character stays in the
        // name; only the part after an encoded separator is kept, so the file stays in its folder.
        return new File(Uri.parse(this.FilePath).getLastPathSegment()).getName();
    }
}
