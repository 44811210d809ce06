/*
 * Gson-mapped user ID and password pair.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class UserProperties
{
    @SerializedName("UserID")
    public String UserID;

    @SerializedName("Password")
    public String Password;
}
