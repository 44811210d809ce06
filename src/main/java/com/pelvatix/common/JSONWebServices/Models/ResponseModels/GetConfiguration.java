/*
 * Configuration reply holding the device policies and profiles, and lists of bookmarks, mail
 * servers, VPN gateways, directories, applications, setting sets, compliance policies and software
 * lists, plus company data. Apart from the web content filter, each field is matched by its own
 * name. No field has an initializer, so any part missing from the reply stays null, and readers
 * must check each one before use.
 */
package com.pelvatix.common.JSONWebServices.Models.ResponseModels;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Models.Company;
import com.pelvatix.common.JSONWebServices.Models.CompliancePolicy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyAppLock;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyHTTPProxy;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyPasscode;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyRestrictions;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyWebClip;
import com.pelvatix.common.JSONWebServices.Models.DevicePolicyWebContent;
import com.pelvatix.common.JSONWebServices.Models.DeviceProfile;
import com.pelvatix.common.JSONWebServices.Models.ExchangeServer;
import com.pelvatix.common.JSONWebServices.Models.GroupsApplication;
import com.pelvatix.common.JSONWebServices.Models.GroupsClientSettingSet;
import com.pelvatix.common.JSONWebServices.Models.GroupsISP;
import com.pelvatix.common.JSONWebServices.Models.SmartConnectProfile;
import com.pelvatix.common.JSONWebServices.Models.SoftwareManagementList;
import com.pelvatix.common.JSONWebServices.Models.VpnGateway;

import java.util.List;

public class GetConfiguration extends BaseResponse
{
	//region Members
	public DevicePolicyAppLock DevicePolicyAppLock;
	public DevicePolicyPasscode DevicePolicyPasscode;
	public DevicePolicyRestrictions DevicePolicyRestrictions;
	public DevicePolicyHTTPProxy DevicePolicyHTTPProxy;
	/**
	 * The JSON key DevicePolicyWebContentFilter differs from both the field name and the type
	 * name, so this annotation is what lets the field be filled.
	 */
	@SerializedName("DevicePolicyWebContentFilter") public DevicePolicyWebContent devicePolicyWebContent;
	public SmartConnectProfile SmartConnectProfile;
	public DeviceProfile DeviceProfile;

	/**
	 * Web clips arrive under the name UrlBookmarks, and directory entries of type GroupsISP arrive
	 * under Directories.
	 */
	public List<DevicePolicyWebClip> UrlBookmarks;
	public List<ExchangeServer> ExchangeServers;
	public List<VpnGateway> VpnGateways;
	public List<GroupsISP> Directories;
	public List<GroupsApplication> Applications;
	public List<GroupsClientSettingSet> ClientSettingSets;
	public List<CompliancePolicy> CompliancePolicies;
	public List<SoftwareManagementList> SoftwareManagementLists;

	public Company Company;
	//endregion Members
}
