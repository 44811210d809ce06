/*
 * Gson-mapped bundle of policy parts: passcode, app lock, HTTP proxy and restriction objects, plus
 * lists of Exchange servers, apps, bookmarks and software management lists. The four single-object
 * keys are camelCase, while the list keys are PascalCase.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PolicySettingsParameters
{
    @SerializedName("devicePolicyPasscode")
    public DevicePolicyPasscode devicePolicyPasscode;

    @SerializedName("devicePolicyAppLock")
    public DevicePolicyAppLock devicePolicyAppLock;

    @SerializedName("devicePolicyHTTPProxy")
    public DevicePolicyHTTPProxy devicePolicyHTTPProxy;

    @SerializedName("devicePolicyRestrictions")
    public DevicePolicyRestrictions devicePolicyRestrictions;

    @SerializedName("ExchangeServers")
    public List<ExchangeServer> ExchangeServers;

    @SerializedName("GroupsApplications")
    public List<GroupsApplication> GroupsApplications;

    /**
     * The key is "URLBookmarks", but each element is a DevicePolicyWebClip.
     */
    @SerializedName("URLBookmarks")
    public List<DevicePolicyWebClip> URLBookmarks;

    @SerializedName("SoftwareManagementLists")
    public List<SoftwareManagementList> SoftwareManagementLists;
}
