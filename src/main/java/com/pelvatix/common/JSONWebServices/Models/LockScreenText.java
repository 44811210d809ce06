/*
 * Gson-mapped lock screen message and phone number that extends ConfigConstants.BaseModel.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;
import com.pelvatix.common.ConfigConstants;

public class LockScreenText extends ConfigConstants.BaseModel
{
    /**
     * Both fields start as empty strings, so when a key is absent the field stays "" rather than
     * null.
     */
    @SerializedName("Message")
    public String Message = "";

    @SerializedName("PhoneNumber")
    public String PhoneNumber = "";
}
