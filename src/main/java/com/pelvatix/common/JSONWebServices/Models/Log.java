/*
 * Gson-mapped log entry that ties typed log data and a result code to a command GUID. It can
 * optionally carry an attached file.
 */
package com.pelvatix.common.JSONWebServices.Models;

import com.google.gson.annotations.SerializedName;

public class Log
{
    @SerializedName("LogTypeID")
    public Integer LogTypeID;

    @SerializedName("CommandGUID")
    public String CommandGUID;

    @SerializedName("LogDate")
    public String LogDate;

    @SerializedName("LogData")
    public String LogData;

    @SerializedName("BinaryFilename")
    public String BinaryFilename;

    /**
     * The attachment travels as Base64 text next to BinaryFilename, so its size in JSON is about
     * four thirds of the raw bytes.
     */
    @SerializedName("BinaryFileBase64")
    public String BinaryFileBase64;

    @SerializedName("Result")
    public Integer Result;
}
