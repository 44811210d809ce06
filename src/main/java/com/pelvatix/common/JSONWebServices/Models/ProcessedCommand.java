/*
 * Gson-mapped acknowledgement that carries only a command GUID.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class ProcessedCommand
{
    @SerializedName("CommandGUID")
    public UUID CommandGUID;
}
