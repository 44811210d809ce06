/*
 * Gson-mapped outcome of one command, identified by its GUID, with a success flag and an error
 * message.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class IssuedCommand
{
    @SerializedName("CommandGUID")
    public UUID CommandGUID;

    @SerializedName("Succeeded")
    public Boolean Succeeded;

    @SerializedName("ErrorMessage")
    public String ErrorMessage;
}
