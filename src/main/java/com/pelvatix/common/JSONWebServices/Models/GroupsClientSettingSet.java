/*
 * Gson-mapped named setting set for a company. It holds Exchange server entries, a set-type enum,
 * and a free-form string-to-string map of settings.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.JSONWebServices.Enums.ClientSettingSetType;

import java.util.HashMap;
import java.util.List;

public class GroupsClientSettingSet
{
    @SerializedName("SysID")
    public Integer SysID;

    @SerializedName("CompaniesSysID")
    public Integer CompaniesSysID;

    @SerializedName("ClientSettingSetName")
    public String ClientSettingSetName;

    @SerializedName("ClientSettingSetsSysID")
    public Integer ClientSettingSetsSysID;

   @SerializedName("ExchangeServers")
   public List<ExchangeServer> ExchangeServers;

   @SerializedName("ClientSettingSetTypeID")
   public ClientSettingSetType ClientSettingSetTypeID;

   /**
    * Because the declared type is the concrete HashMap, Gson builds a HashMap. Keys and values are
    * both raw strings with no type conversion.
    */
   @SerializedName("Settings")
   public HashMap<String, String> Settings;
}
