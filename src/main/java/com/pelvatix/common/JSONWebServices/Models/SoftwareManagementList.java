/*
 * Gson-mapped named software list with an ID and a type ID.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class SoftwareManagementList
{
    @SerializedName("SysID")
    public Integer SysID;

  @SerializedName("TypeID")
  public Integer TypeID;

  @SerializedName("Name")
  public String Name;

   /**
    * The whole package list is a single string, and nothing here splits it into entries.
    */
   @SerializedName("PackageList")
   public String PackageList;
}
